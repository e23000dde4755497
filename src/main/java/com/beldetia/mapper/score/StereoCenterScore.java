/*
 * Rates how well each reactant stereocenter (an atom whose parity type is 1) keeps its 2D ligand
 * arrangement in the product atom with the same map number. A center with no mapped product atom,
 * or with a differing arrangement, counts as one mismatch, and the score is 1 / (1 + mismatches).
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

class StereoCenterScore extends MappingScoreRV {

    @Override
    public double score(
            RxnMolecule item
    ) {

        // Dimension 0 gives the neutral factor 1, which leaves a chained product unchanged.
        if (item.getDim() == 0) {
            return 1;
        }

        final Molecule sourceStructure = getReactant(item);
        final List<MolAtom> sourceCenters = getStereoCenterAtoms(sourceStructure);

        final Molecule targetStructure = getProduct(item);

        // An AtomicInteger is needed because the lambda below cannot assign to a local int.
        final AtomicInteger sameStereoCount = new AtomicInteger();

        sourceCenters.forEach( sourceAtom -> {
            final Optional<MolAtom> targetAtomOpt = findMapped(targetStructure, sourceAtom.getAtomMap());

            if (targetAtomOpt.isPresent()) {
                boolean sameStereo = isSameStereoConfig(sourceAtom, targetAtomOpt.get());

                if (sameStereo) {
                    sameStereoCount.incrementAndGet();
                }
            }
        });

        final int total = sourceCenters.size();
        // Centers with no mapped product atom also count as mismatches; for example, 3 centers
        // with 1 match give 2 mismatches and a score of 1/3, while no centers give 1.
        final int mismatchCount = total - sameStereoCount.get();

        return 1d / ( 1 + mismatchCount );
    }

    /**
     * Sorts both ligand lists by map number and takes the lowest-mapped ligand as the reference.
     * Every other pair must share map numbers and give the same angle from the reference, within
     * 0.001.
     */
    private boolean isSameStereoConfig(MolAtom sourceAtom, MolAtom targetAtom) {
        final List<MolAtom> sourceLigands = new ArrayList<>(sourceAtom.ligands());
        final List<MolAtom> targetLigands = new ArrayList<>(targetAtom.ligands());

        // Empty lists or differing ligand counts fail at once, which also keeps the index-based
        // loop below inside both lists.
        if (sourceLigands.isEmpty() || sourceLigands.size() != targetLigands.size() ) {
            return false;
        }

        // Order the ligands by map numbers
        sourceLigands.sort(Comparator.comparingInt(MolAtom::getAtomMap));
        targetLigands.sort(Comparator.comparingInt(MolAtom::getAtomMap));

        final MolAtom refSourceLigand = sourceLigands.get(0);
        final MolAtom refTargetLigand = targetLigands.get(0);

        if( refSourceLigand.getAtomMap() != refTargetLigand.getAtomMap() ) {
            return false;
        }

        for( int i = 1; i < sourceLigands.size(); i++ ) {

            final MolAtom currentSourceLigand = sourceLigands.get(i);
            final MolAtom currentTargetLigand = targetLigands.get(i);

            if( !isMappedPair( currentSourceLigand, currentTargetLigand)) {
                return false;
            }

            double sourceAngle = getAngle( refSourceLigand, currentSourceLigand );
            double targetAngle = getAngle( refTargetLigand, currentTargetLigand );

            if(Math.abs(sourceAngle-targetAngle) > 0.001) {
                return false;
            }
        }

        return true;
    }

    /**
     * The counter i follows the getAtomArray order because getParityType takes an atom index.
     */
    private List<MolAtom> getStereoCenterAtoms( Molecule molecule ) {
        final ArrayList<MolAtom> centers = new ArrayList<>();

        int i = 0;
        for (MolAtom atom : molecule.getAtomArray() ) {
            if ( molecule.getParityType( i++ ) == 1)  {
                centers.add(atom);
            }
        }

        return centers;
    }

    private boolean isMappedPair( MolAtom one, MolAtom other ) {
        return one.getAtomMap() == other.getAtomMap();
    }

    private double getAngle( MolAtom reference, MolAtom other ) {
        return reference.getLocation().angle2D(other.getX(), other.getY());
    }

    /**
     * Returns the first atom with the given map number, or empty when no atom has it.
     */
    private static Optional<MolAtom> findMapped( Molecule molecule, int atomMap ) {
        for (MolAtom atom : molecule.getAtomArray()) {
            if (atom.getAtomMap() == atomMap) {
                return Optional.of(atom);
            }
        }
        return Optional.empty();
    }
}
