package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Scores a mapping by comparing the mapped neighborhood of each atom map in reactants and products:
 * <pre>
 *    score = 1 - (NPD + NPA + 2 x NEC + HNPA) / (NPD + NPA + 2 x NEC + CAC)
 * </pre>
 * where NPD counts maps only present in the reactants, NPA maps only present in the products,
 * NEC maps with changed neighborhood, CAC maps with unchanged neighborhood and HNPA the changed
 * maps matched by a hydrogen entry whose neighbor map is missing from the reactants.
 */
public class MappingScoreGeneratorZsM implements Score<RxnMolecule> {
    @Override
    public double score(RxnMolecule rxn) {
        Map<Integer, int[]> mappingNeigborhoodR = getMappingNeighborhood(rxn.getReactants());
        Map<Integer, int[]> mappingNeigborhoodP = getMappingNeighborhood(rxn.getProducts());
        Map<Integer, Integer> hydrogenMapNeigborhood = getHydrogenMapNeighborhood(rxn);
        // Only maps 1 to the maximum are scanned, so unmapped atoms (map 0) are never counted.
        int R = mappingNeigborhoodR.keySet().isEmpty() ? 0 :  Collections.max(mappingNeigborhoodR.keySet());
        int P = mappingNeigborhoodP.keySet().isEmpty() ? 0 : Collections.max(mappingNeigborhoodP.keySet());
        int maxAtomMap = Math.max(R, P);
        int npd = 0, cac = 0, nec = 0, npa = 0, hNpa = 0;
        for(int map = 1; map <= maxAtomMap; map++){
            if(mappingNeigborhoodR.keySet().contains(map)){

                if(mappingNeigborhoodP.keySet().contains(map)){
                    // Neighborhoods are sorted neighbor maps, so bond order does not affect the
                    // comparison.
                    if(Arrays.equals(mappingNeigborhoodR.get(map), mappingNeigborhoodP.get(map))) cac++;
                    else {
                        nec++;
                        if(hydrogenMapNeigborhood.keySet().contains(map) && hydrogenMapNeigborhood.get(map) != 0
                                && mappingNeigborhoodR.keySet().contains(map)
                                && !mappingNeigborhoodR.keySet().contains(hydrogenMapNeigborhood.get(map)))
                            hNpa++;
                    }
                } else {
                    npd++;
                }
            } else if(mappingNeigborhoodP.keySet().contains(map)) {
                npa++;
            }
        }

        double upper = npd+npa+2*nec+hNpa;
        double lower = npd+npa+2*nec+cac;
        // With npd 1, npa 0, nec 2, hNpa 1 and cac 5, upper is 6 and lower is 10, so the score is
        // 0.4. With no maps at all it is 0.
        return lower > 0 ? 1 - (upper / lower) : 0;
    }

    private static Map<Integer, int[]> getMappingNeighborhood(Molecule[] ms){
        Map<Integer, int[]> result = new HashMap<Integer, int[]>();
        for(Molecule m: ms){
            for(int idx = 0; idx < m.getAtomCount(); idx++){
                MolAtom atom = m.getAtom(idx);
                int[] maps = new int[atom.getBondCount()];
                for(int i = 0; i < maps.length; i++) maps[i] = atom.getLigand(i).getAtomMap();
                Arrays.sort(maps);
                // One entry is kept per map. When atoms share a map, the last one seen wins.
                result.put(atom.getAtomMap(), maps);
            }
        }
        return result;
    }

    private static Map<Integer, Integer> getHydrogenMapNeighborhood(Molecule rxn) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        for(int j = 0; j < rxn.getAtomCount(); j++){
            MolAtom atom = rxn.getAtom(j);
            if(atom.getAtno() != 1) continue;
            // Keyed by the hydrogen's map. The value is the map of its single neighbor, or 0 when
            // it does not have exactly one bond.
            result.put(atom.getAtomMap(), atom.getBondCount() == 1 ? atom.getLigand(0).getAtomMap() : 0);
        }
        return result;
    }
}
