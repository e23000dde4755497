/*
 * Scores a mapping by how much the bond-count distance between pairs of mapped atoms changes from
 * reactants to products. Each merged side has its hydrogen maps cleared and gets a Floyd instance
 * holding all-pairs distances indexed by atom. score looks up both distances for every pair of
 * maps seen on either side. It then weighs the summed absolute differences against the summed
 * reactant distances.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

public class DistanceScore extends MappingScoreRV {
    /**
     * Matrix rows and columns follow the molecule's atom indices; atomMaps translates a map number
     * to that index so distances can be queried by map.
     */
    static class Floyd {
        private final int[][] adjacency;
        private final int[] atomMaps;
        private int[][] dist;

        private Floyd(Molecule m){
            adjacency = new int[m.getAtomCount()][];
            atomMaps = new int[m.getAtomCount()];
            for(int i = 0; i < adjacency.length; i++) {
                adjacency[i] = new int[m.getAtomCount()];
            }
            for(int atomIndex = 0; atomIndex < m.getAtomCount(); atomIndex++){
                MolAtom atom = m.getAtom(atomIndex);
                atomMaps[atomIndex] = atom.getAtomMap();
                MolAtom[] ligands = atom.getLigands();
                for(int j = 0; j < ligands.length; j++){
                    int index = m.indexOf(ligands[j]);
                    // Bonded pairs get distance 1 and all other pairs stay 0, which
                    // computeDistances reads as no path yet. The diagonal stays 0 as each atom's
                    // distance to itself.
                    adjacency[atomIndex][index] = 1;
                }
            }
            computeDistances();
        }

        /**
         * Returns -1 when either map is absent, so callers treat non-positive results as missing.
         * Only the first atom carrying a given map is found.
         */
        private int distance(int map1, int map2){
            int idx1 = indexOfAtomMap(map1);
            int idx2 = indexOfAtomMap(map2);
            if(idx1 >= 0 && idx2 >= 0) return dist[idx1][idx2];
            else return -1;
        }


        private int indexOfAtomMap(int map){
            for(int k = 0; k < atomMaps.length; k++) if(atomMaps[k] == map) return  k;
            return -1;
        }

        // Floyd-Warshall shortest paths; unreachable pairs end up as Integer.MAX_VALUE
        private void computeDistances() {
            dist = new int[adjacency.length][];
            for(int i = 0; i < dist.length; i++) {
                dist[i] = new int[adjacency[i].length];
                System.arraycopy(adjacency[i], 0, dist[i], 0, dist[i].length);
            }

            for(int k = 0; k < dist.length; k++) {
                for(int i = 0; i < dist[k].length; i++) {
                    for(int j = 0; j < dist[k].length; j++) {
                        if(i == j) continue;
                        // A 0 off the diagonal means no path so far, so it is compared as infinity
                        // and any path through k replaces it.
                        int d = dist[i][j] == 0 ? Integer.MAX_VALUE : dist[i][j];
                        boolean updateCondition = false;
                        if(dist[i][k] > 0 && dist[k][j] > 0)
                            updateCondition = true;
                        if(updateCondition && d > dist[i][k] + dist[k][j]) dist[i][j] = dist[i][k] + dist[k][j];
                        else if(k == dist.length-1 && dist[i][j] == 0) dist[i][j] = Integer.MAX_VALUE;
                    }
                }
            }
        }

        private void printMatrix(int[][] a){
            for(int i = 0; i < a.length; i++){
                for(int j = 0; j < a[i].length; j++){
                    System.out.print((a[i][j] < Integer.MAX_VALUE ? a[i][j] : "-") + " ");
                }
                System.out.println();
            }
        }

        private void printGraph() {
            System.out.print("Maps: ");
            for(int i = 0; i < atomMaps.length; i++) System.out.print( atomMaps[i] + " ");
            System.out.println();
            System.out.println("DistanceGraph:");
            printMatrix(dist);
        }
    }

    @Override
    public double score(RxnMolecule rxn) {
        Molecule reactant = clearHydrogenMaps(getReactant(rxn));
        Molecule product = clearHydrogenMaps(getProduct(rxn));

        Floyd distFrom = new Floyd(reactant);
        Floyd distTo = new Floyd(product);

        int[] match = collectMapping(reactant, product);
        double sum = 0, diff = 0;

        for(int i = 0; i < match.length; i++){
            for(int j = 0; j < match.length; j++){
                // Comparing map values rather than indices visits each unordered pair once: maps 3
                // and 7 are scored only when i points at 3.
                if(match[i] >= match[j]) continue;
                int distanceOnR = distFrom.distance(match[i], match[j]);
                int distanceOnP = distTo.distance(match[i], match[j]);
                // Pairs missing on a side (-1) or not connected there are skipped, so they add to
                // neither diff nor sum.
                if(distanceOnP <= 0 || distanceOnP ==  Integer.MAX_VALUE) continue;
                if(distanceOnR <= 0 || distanceOnR ==  Integer.MAX_VALUE) continue;
                diff += Math.abs(distanceOnR - distanceOnP);
                sum += distanceOnR;
            }
        }

        // Reactant distances 1 and 2 against product distances 1 and 3 give diff 1 and sum 3, so
        // the score is 1 - 1/3 ≈ 0.67. With no comparable pair the score is 0.
        if(sum == 0) return 0;
        return 1.0 - (diff/sum);
    }

    private static int[] collectMapping(Molecule ... ms){
        List<Integer> maps = new ArrayList<Integer>();
        for(int i = 0; i < ms.length; i++){
            for(int j = 0; j < ms[i].getAtomCount(); j++){
                int map = ms[i].getAtom(j).getAtomMap();
                if(map > 0 && !maps.contains(map)) maps.add(map);
            }
        }
        int[] match = new int[maps.size()];
        for(int i = 0; i < match.length; i++){
            // Removing from the front keeps first-seen order: reactant maps first, then maps found
            // only in the product.
            match[i] = maps.remove(0);
        }
        return match;
    }

    /**
     * Sets map 0 on hydrogens of the given molecule in place, so hydrogens drop out of
     * collectMapping and cannot be found by distance.
     */
    private Molecule clearHydrogenMaps(Molecule m){
        for(int i = 0; i < m.getAtomCount(); i++){
            if(m.getAtom(i).getAtno() == 1){
                m.getAtom(i).setAtomMap(0);
            }
        }
        return m;
    }
}
