/*
 * Gives map numbers to the reactant and product atoms that are still unmapped, using existing
 * numbers as anchors. It pairs atoms that are alone of their element on both sides, then
 * repeatedly pairs a reactant atom with a product neighbour of its mapped neighbour's partner,
 * then pairs atoms whose descriptor key occurs once per side, and finally numbers each leftover on
 * its own. The unmapped lists and the number-to-product-atom table are shared by these steps, and
 * each step removes from the lists the atoms it pairs.
 */
package com.beldetia.mapper;

import beldetia.calculations.topology.Snapshot;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ChangingPartMapper extends ReactionMapper {

    @Override
    protected boolean mapReaction(Molecule reactant, Molecule agent, Molecule product) {

        // Filled by createMappingMap with atoms numbered zero or below; only the product table is
        // kept, because partners are looked up by the number of a reactant neighbour.
        List<MolAtom> reactantAtoms = new ArrayList<MolAtom>();
        List<MolAtom> productAtoms = new ArrayList<MolAtom>();

        createMappingMap(reactant, reactantAtoms);
        final Map<Integer, MolAtom> productMap = createMappingMap(product, productAtoms);

        // Starts above the largest existing number on either side; with maps 3 and 7 present, the
        // first new pair gets 8.
        int nextMap = getNextMap(reactant, product);

        // map the unmapped atoms that have a single candidate of their kind
        nextMap = mapLonelyPairs(reactantAtoms, productAtoms, nextMap, productMap);

        // iterate through candidates based on mapped neighbours
        boolean hasProgress = true;
        // A pass that pairs anything can give other atoms a mapped neighbour, so passes repeat
        // until one pairs nothing; each productive pass shrinks both lists, so the loop ends.
        while (hasProgress) {
            hasProgress = false;
            for (int i = 0; i < reactantAtoms.size(); i++) {
                MolAtom reactantAtom = reactantAtoms.get(i);
                MolAtom match = findMatchingAtom(reactantAtom, getNeighbourMapping(reactantAtom), productMap);
                if (match != null) {
                    // i steps back so the atom sliding into slot i is not skipped, and productMap
                    // gains the new product atom so later atoms in the same pass can anchor on it.
                    reactantAtoms.remove(reactantAtom);
                    productAtoms.remove(match);
                    i--;
                    match.setAtomMap(nextMap);
                    reactantAtom.setAtomMap(nextMap);
                    productMap.put(nextMap++, match);
                    hasProgress = true;
                }
            }
            // The lists have shrunk, so some atoms may now be the only one of their kind. New
            // pairs give more atoms a mapped neighbour, so they count as progress too.
            final int lonelyStart = nextMap;
            nextMap = mapLonelyPairs(reactantAtoms, productAtoms, nextMap, productMap);
            hasProgress |= nextMap > lonelyStart;
        }

        // Atoms left after neighbour matching are tried by descriptor key.
        nextMap = mapLonelyByDescriptor(reactantAtoms, productAtoms, nextMap, productMap);

        // Leftovers get separate numbers per side, so none share a number across the arrow; with
        // nextMap 12, two reactant leftovers get 12 and 13 and one product leftover gets 14.
        nextMap = mapLonelyAtoms(reactantAtoms, nextMap);
        nextMap = mapLonelyAtoms(productAtoms, nextMap);

        // every remaining atom got a map number
        return true;
    }

    private static int mapLonelyAtoms(List<MolAtom> atoms, int nextMap) {
        for (MolAtom atom : atoms) {
            atom.setAtomMap(nextMap++);
        }
        return nextMap;
    }

    /**
     * Zero marks an unmapped ligand and is left out, so an empty list means the atom has no
     * anchor.
     */
    private static List<Integer> getNeighbourMapping(MolAtom reactantAtom) {
        List<Integer> mapping = new ArrayList<Integer>();
        for (MolAtom ligand : reactantAtom.getLigands()) {
            if (ligand.getAtomMap() > 0) {
                mapping.add(ligand.getAtomMap());
            }
        }
        return mapping;
    }

    /**
     * Searches the product neighbours of the partner of the first mapped neighbour. A candidate
     * needs the same atomic number, no map yet, and mapped-neighbour numbers that are a subset or
     * superset of the reactant atom's: against [3, 5], a candidate with [3] passes and one with
     * [3, 9] does not. Returns null when there is no anchor, the anchor number has no product
     * atom, or nothing passes.
     */
    private static MolAtom findMatchingAtom(MolAtom reactantAtom, List<Integer> mapping, Map<Integer, MolAtom> productMap) {
        if (!mapping.isEmpty()) {
            // find the atom that leads to a map one
            MolAtom mappedLigand = productMap.get(mapping.get(0));
            if (mappedLigand == null) {
                return null;
            }

            List<MolAtom> filteredLigands = new ArrayList<MolAtom>();
            // find the ligands of that atom, that has the same atno as the original
            final int atno = reactantAtom.getAtno();
            for (MolAtom ligand : mappedLigand.getLigands()) {
                if (ligand.getAtno() == atno && ligand.getAtomMap() == 0) {
                    List<Integer> ligandMappings = getNeighbourMapping(ligand);
                    if (mapping.containsAll(ligandMappings) || ligandMappings.containsAll(mapping)) {
                        filteredLigands.add(ligand);
                    }
                }
            }
            // select the product atom that has the most similar implicit h and ligand count to the original
            return getBestMatch(reactantAtom, filteredLigands);
        }
        return null;
    }

    /**
     * Keeps the lowest getDiff score; only a strictly lower score replaces the choice, so ties go
     * to the earliest candidate.
     */
    private static MolAtom getBestMatch(MolAtom reactantAtom, List<MolAtom> ligands) {
        if (ligands != null && !ligands.isEmpty()) {
            MolAtom match = ligands.get(0);
            int currentDiff = getDiff(reactantAtom, match);
            for (MolAtom ligand : ligands) {
                int newDiff = getDiff(reactantAtom, ligand);
                if (newDiff < currentDiff) {
                    currentDiff = newDiff;
                    match = ligand;
                }
            }
            return match;
        }
        return null;
    }

    /**
     * Hydrogen difference weighs ten times the bond count difference: one extra H scores 10, while
     * two extra bonds with equal H score 2 and win.
     */
    private static int getDiff(MolAtom atom, MolAtom atomPartner) {
        return Math.abs(atom.getImplicitHcount() - atomPartner.getImplicitHcount()) * 10 +
                Math.abs(atom.getBondCount() - atomPartner.getBondCount());
    }


    /**
     * Maps matching connected substructures of the unmapped reactant and product atoms.
     */
    private static int mapSubStructures(int nextMap, List<MolAtom> reactantAtoms, List<MolAtom> productAtoms, Map<Integer, MolAtom> productMap) {

        List<Molecule> reactantSubstructures = new ArrayList<Molecule>();

        List<MolAtom> reactantAtomsCopy = new ArrayList<MolAtom>();
        reactantAtomsCopy.addAll(reactantAtoms);
        while (!reactantAtomsCopy.isEmpty()) {
            reactantSubstructures.add(collectSubstructure(reactantAtomsCopy.get(0), reactantAtomsCopy));
        }

        List<Molecule> productSubstructures = new ArrayList<Molecule>();
        List<MolAtom> productAtomsCopy = new ArrayList<MolAtom>();
        productAtomsCopy.addAll(productAtoms);
        while (!productAtomsCopy.isEmpty()) {
            productSubstructures.add(collectSubstructure(productAtomsCopy.get(0), productAtomsCopy));
        }


        for (Molecule reactantSubstructure : reactantSubstructures) {
            Snapshot beforeModifications = new Snapshot(reactantSubstructure);
            for (Molecule productSubstructure : productSubstructures) {
                Snapshot afterModifications = new Snapshot(productSubstructure);
                int[] atomMapping = Snapshot.Mapper.getAtomMapping(beforeModifications, afterModifications);
                if (atomMapping != null) {

                    for (int i : atomMapping) {
                        final MolAtom molAtom = reactantSubstructure.getAtom(beforeModifications.getOriginal(i));
                        molAtom.setAtomMap(++nextMap);
                        final MolAtom molAtom1 = productSubstructure.getAtom(afterModifications.getOriginal(atomMapping[i]));
                        molAtom1.setAtomMap(nextMap);
                    }
                    break;
                }
            }
        }
        return nextMap;
    }

    private static Molecule collectSubstructure(MolAtom molAtom, List<MolAtom> remaining) {
        Set<MolAtom> substructAtoms = new HashSet<MolAtom>();
        Set<MolBond> substructBonds = new HashSet<MolBond>();

        List<MolAtom> backlog = new ArrayList<MolAtom>();
        remaining.remove(molAtom);
        backlog.add(molAtom);
        while (!backlog.isEmpty()) {
            molAtom = backlog.remove(0);
            for (int i = 0; i < molAtom.getBondCount(); i++) {
                MolAtom ligand = molAtom.getLigand(i);
                if (remaining.contains(ligand)) {
                    remaining.remove(ligand);
                    backlog.add(ligand);
                    substructBonds.add(molAtom.getBondTo(ligand));
                }
            }
            substructAtoms.add(molAtom);
        }

        Molecule substructure = new Molecule();
        for (MolAtom substructAtom : substructAtoms) {
            substructure.add(substructAtom);
        }
        for (MolBond substructBond : substructBonds) {
            substructure.add(substructBond);
        }
        return substructure;
    }

    /**
     * Sorts both lists by atomic number so same-element atoms are adjacent for isLonely, then
     * pairs atoms that are alone on both sides with the same element and aromatic-bond flag. For
     * reactants [C, N, O, O] and products [C, N, O], C and N are paired and the two reactant O
     * atoms wait for later steps.
     */
    private static int mapLonelyPairs(List<MolAtom> reactantAtoms, List<MolAtom> productAtoms, int nextMap, Map<Integer, MolAtom> productMap) {
        Collections.sort(reactantAtoms, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom atom, MolAtom atomPartner) {
                return (atom.getAtno() - atomPartner.getAtno());
            }
        });
        Collections.sort(productAtoms, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom atom, MolAtom atomPartner) {
                return (atom.getAtno() - atomPartner.getAtno());
            }
        });

        // Both lists are in ascending atomic number, so each product scan resumes at the last
        // match's slot rather than at zero.
        int startIndex = 0;

        for (int i = 0; i < reactantAtoms.size() && startIndex < productAtoms.size(); i++) {
            if (isLonely(reactantAtoms, i)) {
                MolAtom reactantAtom = reactantAtoms.get(i);
                for (int j = startIndex; j < productAtoms.size(); j++) {
                    if (productAtoms.get(j).getAtno() == reactantAtom.getAtno() && isLonely(productAtoms, j) && fit(productAtoms.get(j), reactantAtoms.get(i))) {
                        //lonely Pair
                        startIndex = j;
                        productAtoms.get(j).setAtomMap(nextMap);
                        productMap.put(nextMap, productAtoms.get(j));
                        reactantAtom.setAtomMap(nextMap++);
                        // Post-decrement keeps i and j on the atom that slid into the freed slot;
                        // later lonely tests then see the shorter lists.
                        reactantAtoms.remove(i--);
                        productAtoms.remove(j--);
                        break;
                    }
                }
            }
        }
        return nextMap;
    }

    /**
     * Product atoms join only keys some reactant atom has, and reactants are added first, so a
     * two-member group whose second member is a product holds exactly one atom per side; only such
     * groups are paired. A key with two reactants and no product, or with one reactant and two
     * products, is skipped.
     */
    private static int mapLonelyByDescriptor(List<MolAtom> reactantAtoms, List<MolAtom> productAtoms, int nextMap, Map<Integer, MolAtom> productMap) {
        Map<Long, List<MolAtom>> lonelyMapping = new HashMap<Long, List<MolAtom>>();
        ExactPartMapper.AtomDescriptor descriptor = new ExactPartMapper.AtomDescriptor(false);
        for (MolAtom atom : reactantAtoms) {
            long des = descriptor.getDescriptor(atom);
            if (!lonelyMapping.containsKey(des)) {
                lonelyMapping.put(des, new ArrayList<MolAtom>());
            }
            lonelyMapping.get(des).add(atom);
        }

        for (MolAtom atom : productAtoms) {
            long des = descriptor.getDescriptor(atom);
            if (lonelyMapping.containsKey(des)) {
                lonelyMapping.get(des).add(atom);
            }
        }

        List<MolAtom[]> lonelyPairs = new ArrayList<MolAtom[]>();
        for (List<MolAtom> mapCandidates : lonelyMapping.values()) {
            if (mapCandidates.size() == 2) {
                // if one atom is lonely and in product
                if (productAtoms.contains(mapCandidates.get(1))) {
                    final MolAtom fromAtom = mapCandidates.get(0);
                    final MolAtom toAtom = mapCandidates.get(1);
                    fromAtom.setAtomMap(nextMap);
                    toAtom.setAtomMap(nextMap);
                    // Removal keeps the pair from being numbered again as leftovers.
                    reactantAtoms.remove(fromAtom);
                    productAtoms.remove(toAtom);
                    productMap.put(nextMap++, toAtom);
                    lonelyPairs.add(new MolAtom[]{fromAtom, toAtom});
                }
            }
        }

        return nextMap;
    }

    /**
     * Both atoms must have an aromatic bond, or both none.
     */
    private static boolean fit(MolAtom atom, MolAtom molAtom) {
        return atom.hasAromaticBond() == molAtom.hasAromaticBond();
    }

    /**
     * Only adjacent entries are compared, which is why callers sort by atomic number first; a
     * look-alike must also share the aromatic-bond flag and charge.
     */
    private static boolean isLonely(List<MolAtom> atoms, int i) {
        MolAtom leftNeighbour = null;
        MolAtom right = null;
        MolAtom atom = atoms.get(i);

        leftNeighbour = i > 0 ? atoms.get(i - 1) : null;
        if (leftNeighbour != null && leftNeighbour.getAtno() == atom.getAtno() &&
                atom.hasAromaticBond() == leftNeighbour.hasAromaticBond() &&
                leftNeighbour.getCharge() == atom.getCharge()) {
            return false;
        }
        right = i < atoms.size() - 1 ? atoms.get(i + 1) : null;
        if (right != null && right.getAtno() == atom.getAtno() &&
                atom.hasAromaticBond() == right.hasAromaticBond() &&
                right.getCharge() == atom.getCharge()) {
            return false;
        }

        return true;
    }

    /**
     * Maps each positive number to its atom and appends the rest to unmapped; when two atoms share
     * a number, the later one wins in the table.
     */
    private static Map<Integer, MolAtom> createMappingMap(MoleculeGraph molecule, List<MolAtom> unmapped) {
        final Map<Integer, MolAtom> map = new HashMap<Integer, MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtomMap() > 0) {
                map.put(atom.getAtomMap(), atom);
            } else {
                unmapped.add(atom);
            }
        }
        return map;
    }

    /**
     * Returns 1 when no atom has a positive number.
     */
    private static int getNextMap(Molecule... molecules) {
        int max = 0;
        for (Molecule molecule : molecules) {
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                int act = molecule.getAtom(i).getAtomMap();
                if (act > max) {
                    max = act;
                }
            }
        }

        return max + 1;
    }
}
