/*
 * Yields 1 when each mapped reactant atom agrees in atomic number and mass number with the product
 * atom of the same map, and 0 otherwise.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

public class StructureScore extends MappingScoreRV {
    @Override
    public double score(RxnMolecule structure) {
        Map<Integer, MolAtom> pMap = getMapping(getProduct(structure));
        Map<Integer, MolAtom> rMap = getMapping(getReactant(structure));
        for(Integer id: rMap.keySet()){
            // A map found only among reactants gets null from pMap, which sameAtomType accepts, so
            // it cannot fail the check.
            if(!sameAtomType(pMap.get(id), rMap.get(id))) return 0;
        }
        return 1;
    }

    private static Map<Integer, MolAtom> getMapping(Molecule m) {
        Map<Integer, MolAtom> result = new HashMap<Integer, MolAtom>();
        for(int i = 0; i < m.getAtomCount(); i++){
            int map = m.getAtom(i).getAtomMap();
            // When two atoms share a map, the later one replaces the earlier.
            if(map > 0) result.put(map, m.getAtom(i));
        }
        return result;
    }

    private boolean sameAtomType(MolAtom a, MolAtom b) {
        if(a == null || b == null) return true;
        if(a.getAtno() != b.getAtno()) return false;
        if(a.getMassno() != b.getMassno()) return false;
        return true;
    }
}
