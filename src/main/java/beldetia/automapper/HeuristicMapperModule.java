package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

class HeuristicMapperModule implements MapperModule
{

	@Override
    public MapperPhaseType getPhaseType()
	{
		return MapperPhaseType.HEURISTIC;
	}

	@Override
    public void map(final ReactionMapping reactionMapping)
	{
		final AutoMapperOld mapper = new AutoMapperOld();
		mapper.setMappingStyle(AutoMapperOld.COMPLETE);
		mapper.setUseHeuristic(false);

		final RxnMolecule rxn = reactionMapping.getReaction();
		try
		{
			mapper.map(rxn);
			reactionMapping.initMapping();
		}
		catch (final ReactionMappingException ex)
		{
			// This becomes unchecked here, and mapAndCollect's catch-all turns it back into an
			// AutoMapperException.
			throw new IllegalStateException("Heuristic AutoMapper produced illegal mapping", ex);
		}
	}

	/**
	 * Only maps those atoms, which can only be mapped in 1 way.
	 */
    public void mapSimple(final ReactionMapping reactionMapping)
	{
		final Molecule fusedReactants = reactionMapping.getFusedReactants();
		final Molecule fusedProducts = reactionMapping.getFusedProducts();

		for (int i = 0; i < fusedReactants.getAtomCount(); ++i)
		{
			// Reactant atoms that already carry a map number are left alone.
			if (fusedReactants.getAtom(i).getAtomMap() > 0)
			{
				continue;
			}

			int sameElementCount = 0;
			int product = -1;

			for (int j = 0; j < fusedProducts.getAtomCount(); ++j)
			{
				if (fusedProducts.getAtom(j).getAtomMap() > 0)
				{
					continue;
				}

				if (fusedReactants.getAtom(i).getAtno() == fusedProducts.getAtom(j).getAtno())
				{
					sameElementCount++;
					product = j;
				}
			}

			// Another unmapped reactant atom of the element would be a second way to map.
			for (int j = 0; j < fusedReactants.getAtomCount(); ++j)
			{
				if (j != i && fusedReactants.getAtom(j).getAtomMap() == 0
						&& fusedReactants.getAtom(i).getAtno() == fusedReactants.getAtom(j).getAtno())
				{
					sameElementCount = 0;
				}
			}

			// A pair is made only when exactly one unmapped product atom and no other unmapped
			// reactant atom have the same element; any other count leaves the atom unmapped.
			if (sameElementCount == 1)
			{
				reactionMapping.setMappedAtomPair(fusedReactants.getAtom(i), fusedProducts.getAtom(product));
			}
		}
	}

}
