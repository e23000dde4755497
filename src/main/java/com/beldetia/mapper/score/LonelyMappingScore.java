/*
 * Scores a mapping by the atoms whose map has no partner on the other side. Both merged sides are
 * sorted by map and partnered atoms are removed. From the rest, hydrogens are dropped and atoms of
 * elements with no counterpart are pruned. The remaining count is taken as a share of the
 * reaction's atom count.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LonelyMappingScore extends MappingScoreRV {

    @Override
    public double score(RxnMolecule structure) {
        Molecule reactant = getReactant(structure);
        Molecule product = getProduct(structure);

        List<MolAtom> reactantLonelyAtoms = new ArrayList<MolAtom>();
        List<MolAtom> productLonelyAtoms = new ArrayList<MolAtom>();
        collectLonelyAtoms(reactant, product, reactantLonelyAtoms, productLonelyAtoms);

        removeLonelyTypesAndHydrogens(reactantLonelyAtoms, productLonelyAtoms);
        // If either side has no lonely atoms left the score is 1. Otherwise, 2 reactant and 2
        // product atoms out of 20 give 1 - 4/20 = 0.8.
        if(reactantLonelyAtoms.isEmpty() || productLonelyAtoms.isEmpty()) return 1;
        return 1 - ((double)(reactantLonelyAtoms.size() + productLonelyAtoms.size())/ structure.getAtomCount());
    }

    private static void collectLonelyAtoms(Molecule reactant, Molecule product, List<MolAtom> lonelyR, List<MolAtom> lonelyP){
        getAtomsInMappingOrder(reactant, lonelyR);
        getAtomsInMappingOrder(product, lonelyP);
        // On equal maps both atoms are removed and the indices stay put, so the next atoms slide
        // into place. Unmapped atoms (map 0) pair off the same way, one for one.
        for (int i = 0, j = 0; i < lonelyR.size() && j < lonelyP.size();)
        {
            final int iAtomMap = lonelyR.get(i).getAtomMap();
            final int jAtomMap = lonelyP.get(j).getAtomMap();
            if (iAtomMap < jAtomMap)
            {
                i++;
            }
            else if (iAtomMap == jAtomMap)
            {
                lonelyR.remove(i);
                lonelyP.remove(j);
            }
            else j++;
        }
    }

    private static void getAtomsInMappingOrder(Molecule m, List<MolAtom> atoms) {
        atoms.clear();
        for(MolAtom atom : m.getAtomArray()) atoms.add(atom);
        Collections.sort(atoms, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom o1, MolAtom o2) {
                return o1.getAtomMap() - o2.getAtomMap();
            }
        });
    }

    private static void removeLonelyTypesAndHydrogens(List<MolAtom> reactantLonelyAtoms, List<MolAtom> productLonelyAtoms){
        sortByType(reactantLonelyAtoms);
        sortByType(productLonelyAtoms);

        int a = 0, b = 0;
        while(!reactantLonelyAtoms.isEmpty() && reactantLonelyAtoms.get(0).getAtno() == 1)  reactantLonelyAtoms.remove(0);
        while(!productLonelyAtoms.isEmpty() && productLonelyAtoms.get(0).getAtno() == 1)  productLonelyAtoms.remove(0);

        // Removes the entry with the smaller atomic number until one list runs out, keeping equal
        // elements in pairs. Whatever remains in the longer list after that is kept too.
        while(a < reactantLonelyAtoms.size() && b < productLonelyAtoms.size()){
            int ra = reactantLonelyAtoms.get(a).getAtno();
            int rp = productLonelyAtoms.get(b).getAtno();

            if(ra < rp) {
                reactantLonelyAtoms.remove(a);
            } else if(ra == rp) {
                a++;
                b++;
            } else {
                productLonelyAtoms.remove(b);
            }
        }
    }

    /**
     * Collections.sort is stable, so atoms of one element keep their map order.
     */
    private static void sortByType(List<MolAtom> lonelyAtoms) {
        Collections.sort(lonelyAtoms, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom o1, MolAtom o2) {
                return o1.getAtno() - o2.getAtno();
            }
        });
    }
}
