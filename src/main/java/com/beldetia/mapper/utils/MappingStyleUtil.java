/*
 * Post-processes the atom maps of a reaction in three steps. It can mark the reaction center, then
 * clears the map numbers of atoms outside a set chosen by the style, then renumbers the remaining
 * maps to follow a template. The template is an int array indexed by atom position, which
 * getMapping builds from a molecule's current maps. MapperSequence supplies fresh numbers that
 * avoid every template value. remapByTemplate leaves the maps untouched when the template length
 * differs from the atom count.
 */
package com.beldetia.mapper.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper;
import com.beldetia.mapper.marker.MarkerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingStyleUtil {
    /** Generates increasing map numbers, skipping those already used in the template. */
    private static class MapperSequence {
        /**
         * Holds every template value, including 0. Since getNext increments before testing, 0 is
         * never handed out.
         */
        private final Collection<Integer> reserved = new HashSet<Integer>();
        private int last = 0;
        public MapperSequence(final int[] template){
            for (int i = 0; i < template.length; i++) {
                reserved.add(template[i]);
            }
        }
        public int getNext(){
            // For example, with template {1,2,0,4}, successive calls return 3, then 5, then 6.
            for(last++; reserved.contains(last);last++);
            return last;
        }
    }
    public static void appendStyle(RxnMolecule mol, boolean appendRC, Mapper.MappingStyle style, int[] template) {
        if (appendRC) {
            MarkerUtil.markReactionCenter(MarkerUtil.createMap(mol), mol);
        }
        // Any other style keeps every map number before the remapping step.
        switch(style) {
            case CHANGING:
                unmapNotMarkedAtoms(mol, getChangingAtoms(mol));
                break;
            case MATCHING:
                unmapNotMarkedAtoms(mol, getMatchingAtoms(mol));
                break;
        }
        // Atoms cleared above stay at 0, because remapping only rewrites positive map numbers.
        remapByTemplate(mol, template);
    }

    protected static void unmapNotMarkedAtoms(RxnMolecule mol, Collection<MolAtom> exceptionAtoms) {
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (!exceptionAtoms.contains(a)) {
                a.setAtomMap(0);
            }
        }
    }

    /** Collects mapped atoms whose map number isn't paired with another atom. */
    protected static Collection<MolAtom> getOrphanAtoms(RxnMolecule mol) {
        Map<Integer,MolAtom> moleculeAtoms = new HashMap<Integer, MolAtom>();
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtomMap() > 0) {
                // A second atom with the same number removes the entry, and a third re-adds it. So
                // map 5 shared by one reactant and one product atom is paired, while map 7 on a
                // single atom makes that atom an orphan.
                if (moleculeAtoms.containsKey(a.getAtomMap())) {
                    moleculeAtoms.remove(a.getAtomMap());
                } else {
                    moleculeAtoms.put(a.getAtomMap(), a);
                }
            }
        }   
        return moleculeAtoms.values();
    }

    protected static Collection<MolAtom> getChangingAtoms(RxnMolecule mol) {
        Set<MolAtom> changingAtoms = new HashSet<MolAtom>();

        Set<Integer> changingAtomNumbers = new HashSet<Integer>();
        List<MolBond> alteredBonds = new ArrayList<MolBond>();
        List<MolBond> brokenBonds = new ArrayList<MolBond>();
        List<MolBond> formedBonds = new ArrayList<MolBond>();
        Map<MolBond,MolBond> modifiedBonds = new HashMap<MolBond, MolBond>();
        // The helper fills the three bond collections from the same map. Both sides of each
        // modified-bond pair are counted below.
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(mol), mol, formedBonds, brokenBonds, modifiedBonds);
        alteredBonds.addAll(brokenBonds);
        alteredBonds.addAll(formedBonds);
        alteredBonds.addAll(modifiedBonds.keySet());
        alteredBonds.addAll(modifiedBonds.values());
        for (MolBond b: alteredBonds) {
            // Bonds are turned into map numbers so that the same numbered atom on the other side
            // of the arrow is kept too. If an endpoint has map 0, every atom with map 0 is
            // selected.
            changingAtomNumbers.add(b.getAtom1().getAtomMap());
            changingAtomNumbers.add(b.getAtom2().getAtomMap());
        }
        for (int i=0; i<mol.getAtomCount(); i++) {
            if (changingAtomNumbers.contains(mol.getAtom(i).getAtomMap())) {
                changingAtoms.add(mol.getAtom(i));
            }
        }

        // Unpaired mapped atoms are kept even when no altered bond touches them.
        changingAtoms.addAll(getOrphanAtoms(mol));
        return changingAtoms;
    }

    protected static Collection<MolAtom> getMatchingAtoms(RxnMolecule mol) {
        Set<MolAtom> matchingAtoms = new HashSet<MolAtom>(mol.getAtomReferenceList());
        // Unmapped atoms remain in this set, but keeping them has no effect since their map is
        // already 0.
        matchingAtoms.removeAll(getOrphanAtoms(mol));
        return matchingAtoms;
    }

    /** Renumbers the atom maps so that they follow the given template where possible. */
    private static boolean remapByTemplate(Molecule molecule, int[] mapping) {
        // Returns false and changes nothing on a null argument or a size mismatch.
        if (molecule == null || mapping == null || mapping.length != molecule.getAtomCount()) {
            return false;
        }
        Map<Integer, Integer> moleculeToMappingMap = new HashMap<Integer, Integer>();
        MapperSequence mapperSeq = new MapperSequence(mapping);
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int moleculeAtomMap = molecule.getAtom(i).getAtomMap();
            int mappingAtomMap = 0;
            if (moleculeAtomMap > 0) {
                // Every atom sharing a molecule map number gets the value chosen for the first
                // such atom. If atoms 0 and 5 both carry map 3, with template[0]=8 and
                // template[5]=2, both become 8.
                if (moleculeToMappingMap.containsKey(moleculeAtomMap)) {
                    mappingAtomMap = moleculeToMappingMap.get(moleculeAtomMap);
                } else {
                    // A template entry of 0 or less draws a fresh number that does not clash with
                    // any template value.
                    mappingAtomMap = mapping[i] > 0 ? mapping[i] : mapperSeq.getNext();
                    moleculeToMappingMap.put(moleculeAtomMap, mappingAtomMap);
                }
                molecule.getAtom(i).setAtomMap(mappingAtomMap);
            }
        }                
        return true;
    }

    public static int[] getMapping(Molecule mol) {
        // The array is indexed by atom position and sized to the atom count, so it can be passed
        // back as a template later.
        int[] template = new int[mol.getAtomCount()];
        for (int i = 0; i < template.length; i++) {
            template[i] = mol.getAtom(i).getAtomMap();
        }
        return template;
    }
}
