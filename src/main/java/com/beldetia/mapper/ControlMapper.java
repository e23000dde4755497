package com.beldetia.mapper;

import beldetia.struc.Molecule;

/**
 * First maps the unchanged part, and returns false if that fails. The changing-part result is not
 * checked because it always returns true.
 */
class ControlMapper extends ReactionMapper {

    @Override
    protected boolean mapReaction(Molecule reactant, Molecule agent, Molecule product) {

        // map the unchanged part of the molecules
        if (!new ExactPartMapper(keepMapping).mapReaction(reactant, agent, product)) {
            return false;
        }

        /////////////////////////////////////////////////////////
        // now we have the changing part of the reaction
        /////////////////////////////////////////////////////////

        // map the changing part of the reaction
        new ChangingPartMapper().mapReaction(reactant, agent, product);
        return true;
    }
}
