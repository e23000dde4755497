/*
 * Scores a mapping by the mapped carbon–carbon bonds it breaks or forms. Reactants and products
 * are each merged into one molecule, and each side's C–C bonds are collected as sorted map pairs.
 * A merge walk splits these into lost and new bonds, and the weighted count is divided by the
 * larger atom count.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CCBondScore extends MappingScoreRV{
    /**
     * Holds the larger map in a, so a bond read from either end compares equal. Ordering is by a,
     * then b, which is the order the merge in score relies on.
     */
    private static class Bond implements Comparable<Bond>{
        final int a;
        final int b;

        public Bond(int a, int b) {
            if(a > b){
                this.a = a;
                this.b = b;
            } else {
                this.a = b;
                this.b = a;
            }
        }

        @Override
        public int hashCode() {
            return a*1024 + b;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof Bond){
                Bond b = (Bond)obj;
                return b.a == a && b.b == this.b;
            }
            return false;
        }

        @Override
        public int compareTo(Bond o) {
            if(a == o.a) return b - o.b;
            else return a - o.a;
        }

        @Override
        public String toString() {
            return "["+a+", "+b+"]";
        }
    }

    @Override
    public double score(RxnMolecule rxn) {
        Molecule reactant = getReactant(rxn);
        Molecule product = getProduct(rxn);

        List<Bond> reactantBonds = collectCCBonds(reactant);
        List<Bond> productBonds = collectCCBonds(product);

        // merge the two sorted bond lists to find lost and new C-C bonds
        List<Bond> lostBonds = new ArrayList<Bond>();
        List<Bond> newBonds = new ArrayList<Bond>();
        int ri = 0;
        int pi = 0;
        // Both lists share one sort order. A reactant bond below the current product bond cannot
        // appear later in the products, so it counts as lost; the opposite case counts as new.
        while(ri < reactantBonds.size()){
            if(pi < productBonds.size()){
                int compare = reactantBonds.get(ri).compareTo(productBonds.get(pi));
                if(compare == 0){
                    ri++;
                    pi++;
                } else if(compare < 0){
                    lostBonds.add(reactantBonds.get(ri++));
                } else {
                    newBonds.add(productBonds.get(pi++));
                }
            } else {
                lostBonds.add(reactantBonds.get(ri++));
            }
        }
        for(; pi < productBonds.size(); pi++ ){
            newBonds.add(productBonds.get(pi));
        }

        // Integer division counts each lost bond whole but new bonds only per hundred. With 2 lost
        // and 3 new bonds, (3 + 200) / 100 = 2, and with 20 atoms on the larger side the score is
        // 1 - 2/20 = 0.9.
        return 1 - ((newBonds.size() + 100*lostBonds.size()) / 100) / (double)Math.max(reactant.getAtomCount(), product.getAtomCount());
    }

    private static List<Bond> collectCCBonds(Molecule m){
        List<Bond> result = new ArrayList<Bond>();
        for(int i = 0; i < m.getAtomCount(); i++){
            MolAtom atom = m.getAtom(i);
            if(atom.getAtno() == 6 && atom.getAtomMap() > 0) for(int j = 0; j < atom.getBondCount(); j++){
                MolAtom ligand = atom.getLigand(j);
                // Requiring the smaller map on this end adds each bond once. It also leaves out
                // ligands with map 0, since this atom's own map is above 0.
                if(ligand.getAtno() == 6 && atom.getAtomMap() < ligand.getAtomMap())
                    result.add(new Bond(atom.getAtomMap(), ligand.getAtomMap()));
            }
        }
        Collections.sort(result);
        return result;
    }
}
