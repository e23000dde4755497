/*
 * Base for scores that compare one reactant molecule with one product molecule. getReactant and
 * getProduct call cloneMolecule on the reaction and fuse each further reactant or product of that
 * result into the first. They return that molecule, or an empty Molecule when the side has none.
 */
package com.beldetia.mapper.score;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

public abstract class MappingScoreRV implements Score<RxnMolecule>{
    protected Molecule getProduct(RxnMolecule rxn) {
        RxnMolecule clone = (RxnMolecule) rxn.cloneMolecule();

        if (clone.getProductCount() == 0) return new Molecule();
        Molecule productMolecule = clone.getProduct(0);
        for (int i = 1; i < clone.getProductCount(); i++) {
            productMolecule.fuse(clone.getProduct(i));
        }
        return productMolecule;
    }

    protected Molecule getReactant(RxnMolecule rxn) {
        RxnMolecule clone = (RxnMolecule) rxn.cloneMolecule();

        if (clone.getReactantCount() == 0) return new Molecule();
        Molecule reactantMolecule = clone.getReactant(0);
        for (int i = 1; i < clone.getReactantCount(); i++) {
            reactantMolecule.fuse(clone.getReactant(i));
        }
        return reactantMolecule;
    }

    @Override
    abstract public double score(RxnMolecule structure);
}
