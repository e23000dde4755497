package com.beldetia.mapper.score;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.HashSet;
import java.util.Set;

/**
 * Measures the mapped percentage of the product bonded atoms which are bonded.
 * A product bond is mapped, if it's bond in the reactant with identical mapping.
 */
public class AddedBondPercentageScore implements Score<RxnMolecule>{
    @Override
    public double score(RxnMolecule rxn) {
        Set<MappingPair> reactantBonds = new HashSet<MappingPair>();
        for(int i = 0; i < rxn.getReactantCount(); i++){
            reactantBonds.addAll(getBondMappings(rxn.getReactant(i)));
        }
        Set<MappingPair> productBonds = new HashSet<MappingPair>();
        for(int i = 0; i < rxn.getProductCount(); i++){
            productBonds.addAll(getBondMappings(rxn.getProduct(i)));
        }
        // The score is the share of distinct product bond pairs also found among reactant bonds: 4
        // product pairs with 3 of them in the reactants gives (4 - 1) / 4 = 0.75. Without such
        // pairs it is 0.
        int originSize = productBonds.size();
        productBonds.removeAll(reactantBonds);
        return originSize > 0 ? (originSize - productBonds.size()) / (double)originSize : 0;
    }

    private static Set<MappingPair> getBondMappings(Molecule m){
        Set<MappingPair> mappings = new HashSet<MappingPair>();
        for(int i = 0; i < m.getBondCount(); i++){
            MolBond bond = m.getBond(i);
            int map1 = bond.getAtom1().getAtomMap();
            int map2 = bond.getAtom2().getAtomMap();
            // Bonds with an unmapped end (map 0) are left out, so they count neither as kept nor
            // as added.
            if(map1 > 0 && map2 > 0) mappings.add(new MappingPair(map1, map2));
        }
        return mappings;
    }

    /**
     * The smaller map is stored first, so a bond gives an equal pair whichever atom comes first;
     * equals and hashCode rely on this order.
     */
    private static class MappingPair {
        final int a, b;
        public MappingPair(int a, int b){
            if(a < b){
                this.a = a;
                this.b = b;
            } else {
                this.a = b;
                this.b = a;
            }
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof MappingPair){
                MappingPair mp = (MappingPair)o;
                return a == mp.a && b == mp.b;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return a*1024 + b;
        }
    }
}
