package com.beldetia.mapper.marker;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helper class to identify the atoms within an RxnMolecule.
 * Each instance has an int value which specifies the index of the molecule in the reaction
 * and a value which specifies the index of the atom in the molecule.<br/> 
 * The value is used to identify the corresponding atom in the cloned structure of the RxnMolecule.
 * For example, if we clone the {@link beldetia.struc.RxnMolecule} using the {@link beldetia.struc.Molecule#cloneMolecule()} method,
 * comparing instances of {@link beldetia.struc.MolAtom MolAtoms} is not possible.
 */
public class AtomIdentifier implements Comparable<AtomIdentifier> {
	
	private final int moleculeIndex;
	private final int atomIndex;
	/**
	 * Mutable, but equals and hashCode ignore it, so changing it never moves an instance already
	 * stored in a hash-based collection.
	 */
	private int reactionSchemaMap;
	
	/**
	 * Creates a new instance that identifies the {@link beldetia.struc.RxnMolecule} by molecule index and atom index.
	 * @param moleculeIndex the index of the molecule.
	 * @param atomIndex the index of the atom in the molecule.
	 */
	public AtomIdentifier(int moleculeIndex, int atomIndex) {
		this.moleculeIndex = moleculeIndex;
		this.atomIndex = atomIndex;
	}
	
	/**
	 * Creates a new instance that identifies the {@link beldetia.struc.RxnMolecule} by molecule index, atom index
	 * and reaction schema map (the atom map in the reaction schema).
	 * @param moleculeIndex the index of the molecule.
	 * @param atomIndex the index of the atom in the molecule.
	 * @param reactionSchemaMap The reaction schema map.
	 */
	public AtomIdentifier(int moleculeIndex, int atomIndex, int reactionSchemaMap) {
		this(moleculeIndex, atomIndex);
		this.reactionSchemaMap = reactionSchemaMap;
	}
	
	/**
	 * @param atomMap the atom map in the reaction schema. The value 0 for none
	 */
	public void setReactionSchemaMap(int atomMap) {
		this.reactionSchemaMap = atomMap;
	}
	
	/**
	 * @return the index of the molecule in the reactions
	 */
	public int getMoleculeIndex() {
		return moleculeIndex;
	}
	
	/**
	 * @return the index of the atom in the molecule.
	 */
	public int getAtomIndex() {
		return atomIndex;
	}
	
	/**
	 * @return reaction schema map (the atom map in the reaction schema). The value 0 for none
	 */
	public int getReactionSchemaMap() {
		return reactionSchemaMap;
	}
	
	@Override
	public String toString() {
		return String.format("[Molecule %d, Atom %d, MapIndex %d]", moleculeIndex, atomIndex, reactionSchemaMap);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the two indices are hashed, which matches equals ignoring the reaction schema map.
		result = prime * result + atomIndex;
		result = prime * result + moleculeIndex;
		return result;
	}

	/**
	 * Two AtomIdentifiers are equal if their atom indices and molecule indices are equal
	 * and the molecule indices are not negative.
	 * <p>Note that the reaction schema map is disregarded in this case.</p>
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AtomIdentifier other = (AtomIdentifier) obj;
		if (atomIndex != other.atomIndex)
			return false;
		// A negative molecule index makes an instance unequal to every other instance, even one
		// with identical fields; only the same reference is equal, through the check at the top.
		if (moleculeIndex < 0 || other.moleculeIndex < 0)
			return false;
		else if (moleculeIndex != other.moleculeIndex)
			return false;
		return true;
	}
	
	/**
	 * Returns the corresponding atom in the molecule array.
	 * Molecules must belong to the same RxnMolecule on which this instance was created.
	 * @param reactionMolecules the molecules of the RxnMolecule on which this instance was created.
	 * @return null if this is an orphan atom identifier.
	 */
	public MolAtom getAtom(Molecule[] reactionMolecules) {
		if (isOrphanAtom())
			return null;
		// Precondition: both indices must be in range for the given array, which must keep the
		// molecule order and atom order used when this instance was created.
		return reactionMolecules[moleculeIndex].getAtom(atomIndex);
	}

	/**
	 * First compares the molecule indices then the atom indices of the two AtomIdentifiers and returns their difference.<br/>
	 * If the atom identifier instance is located in the same molecule, only the atom indices are compared and the value is returned of this comparison.
	 */
	@Override
	public int compareTo(AtomIdentifier o) {
		// Non-null identifiers sort before null.
		if (o == null) {
			return -1;
		}
		
		if (o.moleculeIndex != moleculeIndex) {
			// The difference of the indices, e.g. molecule 3 against molecule 1 gives 2. Unlike
			// equals, this returns 0 for matching negative indices, and the reaction schema map is
			// ignored here as well.
			return moleculeIndex - o.moleculeIndex;
		}
		if (o.atomIndex != atomIndex) {
			return atomIndex - o.atomIndex;
		}
		return 0;
	}

	/**
	 * An orphan atom identifier has a negative molecule index or a negative atom index,
	 * so it doesn't reference any atom of the molecules.
	 * @return true if the atom identifier is an orphan atom identifier.
	 */
	public boolean isOrphanAtom() {
		// Also true for explicitized hydrogens, since they carry a negative atom index.
		return moleculeIndex < 0 || atomIndex < 0;
	}
	
	/**
	 * Returns true if the referenced atom is a virgin atom, i.e. it is not an orphan atom and has no parent.
	 * @param reactionMolecules the molecules of the RxnMolecule on which this instance was created.
	 * @return true if the atom is a virgin atom
	 */
	public boolean isVirginAtom(Molecule[] reactionMolecules) {
		// The orphan check must come first; getAtom returns null for orphans and the parent lookup
		// would then fail.
		return !isOrphanAtom() && getAtom(reactionMolecules).getParent() == null;
	}

	/**
	 * Explicitized hydrogens do not have atom index.<br/>
	 * We can see this atom belonged to molecule with index {@link #getMoleculeIndex()}.
	 * @return true if this instance represents an explicitized hydrogen atom in the molecule.  
	 */
	public boolean isExplicitizedHydrogen() {
		// A subset of orphan identifiers: the molecule index is still usable even though no atom
		// can be looked up.
		return moleculeIndex >= 0 && atomIndex < 0;
	}
}
