/*
 * Holds one snapshot that mapAndCollect takes after a mapping phase: phase type, elapsed
 * milliseconds, atom and mapped-atom counts, error text, the reaction, and the reactant and
 * product sides of its transform.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;

/**
 * One record per mapping phase. count1..count4 hold the four values of ReactionMapping.countChangedBonds().
 */
class MapperPhaseResults {
	
	MapperPhaseType phaseType = null;
	RxnMolecule reaction = null;
	long timeMillis = 0;
	int atomCount = 0;
	int mappedAtomCount = 0;
	String error = null;

	int count1 = 0;
	int count2 = 0;
	int count3 = 0;
	int count4 = 0;
	int extra1;
	int extra2;
	int extra3;
	int extra4;

	double score = 0.0;

	Molecule reactantSide = null;
	Molecule productSide = null;

	List<RxnMolecule> reactions = null;
}
