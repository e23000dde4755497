package com.beldetia.mapper;

import beldetia.calculations.topology.DefaultAtomDescriptor;
import beldetia.calculations.topology.DefaultBondDescriptor;
import beldetia.calculations.topology.Snapshot;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.score.AddedBondPercentageScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for mapping molecules which share a great part. Implemented only for exact mapping.
 */
class ExactPartMapper extends ReactionMapper {

	/**
	 * Bigger molecule.
	 */
	private final Snapshot largeSnapshot;
	/**
	 * Smaller molecule.
	 */
	private final Snapshot smallSnapshot;
	/**
	 * Molecules are split to classes. Only atoms with the same class can be mapped together.
	 */
	private final int[] atomClasses;

	/**
	 * Atom descriptor for equality matching. Atomic number is preferred.
	 */
	protected static class AtomDescriptor extends DefaultAtomDescriptor {
		/**
		 * Is atom-atom mapping preserved?
		 */
		private final boolean useAtomMap;
		/**
		 * Atomic number offset.
		 */
		private final int offset;

		/**
		 * Default constructor.
		 * 
		 * @param useAtomMap use atom-atom mapping feature
		 */
		AtomDescriptor(final boolean useAtomMap) {
			this(useAtomMap, 300);
		}

		/**
		 * Constructor for setting atomic offset. Atomic number is preferred.
		 * 
		 * @param useAtomMap use atom-atom mapping feature
		 * @param offset atomic number offset
		 */
		AtomDescriptor(final boolean useAtomMap, final int offset) {
			this.useAtomMap = useAtomMap;
			this.offset = offset;
		}

		@Override
		public long getDescriptor(final MolAtom atom) {
			long value = 0;
			if (useAtomMap) {
				if (atom.getAtomMap() > 0) {
					// An atom that already has a map is described only by its map number: map 5
					// gives 105*10^7, so getAtnoFromHash returns 105. Such atoms match exact
					// counterparts with the same map and nothing else about them counts.
					return (long) ((100 + atom.getAtomMap()) * Math.pow(10, 7));
				}
				// With offset 300, unmapped atoms land at 400+atno, which isMatch rejects as a
				// start point. Only previously mapped atoms (map up to 300) can seed a search;
				// unmapped atoms are reached only by extension. With offset 100, unmapped atoms
				// sit at 200+atno and can still start a search.
				value = 100 + offset;
			}
			// Field layout from the lowest digits up: bond hash (2 digits), implicit H (1),
			// charge+20 (2), mass number (2), then atomic number plus value, so that part starts
			// at 10^7. For example, a carbon with mass number 0, charge 0, 3 implicit H and one
			// single bond, without atom maps, gives ((6*100+0)*100+20)*10+3 = 600203, and *100+1 =
			// 60020301. Fields that overflow their digits carry into the next field.
			return ((((value + atom.getAtno()) * 100l + atom.getMassno()) * 100
					+ (20 + atom.getCharge()))
					* 10
					+ ((atom.hasAromaticBond() && atom.getAtno() == 7) ? 0 : atom
							.getImplicitHcount()))
					* 100 + getBondHash(atom);
		}

		/**
		 * This is a simple atom class descriptor which only takes bonds into
		 * account: number of different bond types. Ring and conjugated bond abstraction is
		 * typically represented by 10 value.
		 * 
		 * @param atom atom
		 * @return atom class value
		 */
		static int getBondHash(final MolAtom atom) {
			int hash = 0;
			for (int i = 0; i < atom.getBondCount(); i++) {
				switch (atom.getBond(i).getType()) {
				case MolBond.AROMATIC:
				// Single, double and aromatic bonds count 1 each, any other type 10. An atom with
				// three ordinary bonds hashes to 3.
				case MolBond.DOUBLE:
				case MolBond.SINGLE:
					hash += 1;
					break;
				default:
					hash += 10;
				}
			}
			return hash;
		}


		/**
		 * Returns the atomic number from descriptor.
		 * 
		 * @param descriptor descriptor
		 * @return atomic number
		 */
		static int getAtnoFromHash(final long descriptor) {
			return (int) (descriptor / Math.pow(10, 7));
		}
	}

	/**
	 * Class defines a full or partial atom mapping.
	 */
	private static class MappingPath implements Cloneable {
		/**
		 * Mapped atoms. Atom indices are mapped to index of mapping[i].
		 */
		int[] mapping;
		/**
		 * Lower elements are mapped with higher elements; used mapped element
		 * is the index of the reverse array.
		 */
		private int[] reverse;
		/**
		 * The highest element of target index. This is used to enhance reverse!
		 */
		private int maxTarget;
		/**
		 * <code>true</code> if reverse array corresponds to mapping array.
		 */
		private boolean reverseValid = false;
		/**
		 * List of waiting atoms which have at least one connected atom, but not mapped to the target molecule.<br/>
		 * Array elements: [0] target atom for a starting atom, [1] target atom bond to that atom,
		 * [2] atom in source molecule from which to target atom is found.
		 */
		List<int[]> waiting = new ArrayList<int[]>();
		private int lastAtom;

		public MappingPath(final int size) {
			mapping = new int[size];
			Arrays.fill(mapping, -1);
			maxTarget = -1;
			lastAtom = -1;
		}

		public int[] getReverseMap() {
			if (!reverseValid && maxTarget >= 0) {
				reverse = new int[maxTarget + 1];
				Arrays.fill(reverse, -1);
				for (int i = 0; i < mapping.length; i++) {
					if (mapping[i] >= 0) {
						reverse[mapping[i]] = i;
					}
				}
				reverseValid = true;
			}
			return reverse;
		}

		public int[] getMap() {
			return mapping;
		}

		/**
		 * @param atom atom in the larger molecule
		 * @param target target index in the smaller molecule
		 * @return <code>true</code> if successful
		 */
		public boolean map(final int atom, final int target) {
			// A negative target leaves the path unchanged.
			if (target < 0) {
				return false;
			}
			mapping[atom] = target;
			lastAtom = atom;
			for (int i = 0; i < waiting.size(); i++) {
				if (waiting.get(i)[0] == atom) {
					waiting.remove(i--);
				}
			}
			// A new highest target invalidates reverse. Otherwise a valid reverse is updated in
			// place.
			if (target > maxTarget) {
				maxTarget = target;
				reverseValid = false;
			} else if (reverseValid) {
				reverse[target] = atom;
			}
			return true;
		}

		/**
		 * Returns whether atom is already mapped.
		 * 
		 * @param atom atom in large molecule
		 * @param target target atom in small molecule
		 * @return <code>true</code> if atom is already mapped to target in this
		 *         mapping path
		 */
		public boolean isUsedMapping(final int atom, final int target) {
			return mapping[atom] == target;
		}

		/**
		 * Returns whether an atom is already mapped to any target (not null!).
		 * 
		 * @param atom atom in large molecule
		 * @return true or false
		 */
		public boolean isMapped(final int atom) {
			return mapping[atom] > -1;
		}

		/**
		 * Returns whether a target atom in the little molecule is already mapped.
		 * 
		 * @param target target atom in small molecule
		 * @return <code>true</code> if target is used
		 */
		public boolean isMappingUsed(final int target) {
			// Targets beyond the reverse array count as unused.
			return maxTarget > -1 && target < getReverseMap().length
					&& getReverseMap()[target] > -1;
		}

		@Override
		protected MappingPath clone() {
			try {
				MappingPath path = (MappingPath) super.clone();
				path.mapping = new int[mapping.length];
				System.arraycopy(mapping, 0, path.mapping, 0, mapping.length);
				if (reverse != null) {
					path.reverse = new int[reverse.length];
					System.arraycopy(reverse, 0, path.reverse, 0,
							reverse.length);
				}
				path.maxTarget = maxTarget;
				path.reverseValid = reverseValid;
				// New list, but the waiting int[] entries are shared; nothing mutates them.
				path.waiting = new ArrayList<int[]>();
				path.waiting.addAll(waiting);
				path.lastAtom = lastAtom;
				return path;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < mapping.length; i++) {
				builder.append(mapping[i]).append(' ');
			}
			builder.append('(');
			for (int[] w : waiting) {
				builder.append(w[0]).append(' ');
			}
			builder.append(')');
			return builder.toString();
		}

		/**
		 * Adds a waiting atom.
		 * 
		 * @param somePosition 0: atom in target molecule, 1: bond to that atom
		 */
		public void addWaitingAtom(final int[] somePosition) {
			if (mapping[somePosition[0]] > -1) {
				return;
			}
			for (int[] position : waiting) {
				// An entry of a different length ends the method without adding anything; all
				// entries built here have length 3.
				if (position.length != somePosition.length) {
					return;
				}
				boolean ok = true;
				for (int i = 0; i < position.length; i++) {
					if (position[i] != somePosition[i]) {
						ok = false;
					}
				}
				if (ok) {
					return;
				}
			}
			this.waiting.add(somePosition);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(mapping);
			result = prime * result + maxTarget;
			result = prime * result + ((waiting == null) ? 0 : waiting.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MappingPath other = (MappingPath) obj;
			if (!Arrays.equals(mapping, other.mapping)) {
				return false;
			}
			if (maxTarget != other.maxTarget) {
				return false;
			}
			if (waiting == null) {
				if (other.waiting != null) {
					return false;
				}
			} else if (!waiting.equals(other.waiting)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Starting mappings. These mappings can be further extended.
	 */
	private final List<MappingPath> queue = new ArrayList<MappingPath>();
	/**
	 * Parsed mapping paths.
	 */
	private final List<MappingPath> results = new ArrayList<MappingPath>();
	/**
	 * Counter on starts. For performance issues taking only a limited amount of
	 * starts.
	 */
	private int startCount = 0;
	/**
	 * Limit of calculating all mappings. For performance issues this is
	 * restricted.
	 */
	private int limit = Integer.MAX_VALUE;

	/**
	 * Default constructor.
	 * 
	 * @param keepMapping set this to <code>true</code> if you want to preserve
	 *        the original mapping
	 */
	public ExactPartMapper(final boolean keepMapping) {
		// This instance only drives mapReaction; map() builds a separate instance with snapshots
		// for the search.
		largeSnapshot = null;
		smallSnapshot = null;
		atomClasses = null;
		this.keepMapping = keepMapping;
	}

	/**
	 * Default constructor.
	 * 
	 * @param snapshot1 first structure
	 * @param snapshot2 second structure
	 * @param grinv1 first Grinv
	 * @param grinv2 second Grinv
	 */
	protected ExactPartMapper(final Snapshot snapshot1,
			final Snapshot snapshot2, final int[] grinv1, final int[] grinv2) {
		// compare size
		if (snapshot1.getAtoms().length > snapshot2.getAtoms().length) {
			// Equal sizes fall to the else branch: snapshot1 becomes the small one. atomClasses
			// always follow the large molecule, indexed through getOriginal because the Grinv
			// arrays use original indices.
			largeSnapshot = snapshot1;
			smallSnapshot = snapshot2;
			atomClasses = new int[grinv1.length];
			for (int i = 0; i < grinv1.length; i++) {
				atomClasses[i] = grinv1[snapshot1.getOriginal(i)];
			}
		} else {
			smallSnapshot = snapshot1;
			largeSnapshot = snapshot2;
			atomClasses = new int[grinv2.length];
			for (int i = 0; i < grinv2.length; i++) {
				atomClasses[i] = grinv2[snapshot2.getOriginal(i)];
			}
		}
	}

	/**
	 * Calculate all mappings. These return with the map of the larger molecule!
	 * 
	 * @return map list
	 */
	private List<int[]> findMappings() {
		List<int[]> result = new ArrayList<int[]>();
		// More than 45 atoms in the trailing run of equal descriptors gives no mappings at all.
		if (getMaxSameAtomCount(largeSnapshot) > 45) {
			return result;
		}
		// Above 100 atoms, the start loop stops once more than 100 searches have been started.
		if (largeSnapshot.getAtoms().length > 100) {
			// taking on limited starts
			limit = 100;
		}
		// find starts
		starts: for (int i = 0; i < largeSnapshot.getAtoms().length; i++) {
			for (int j = 0; j < smallSnapshot.getAtoms().length; j++) {
				if (isMatch(largeSnapshot.getAtoms()[i], smallSnapshot
						.getAtoms()[j])) {
					// Skips a start pair that some finished result already maps.
					if (!isAlreadyMapped(i, j, results)) {
						startMapping(i, j);
					}
				}
				if (limit < startCount) {
					break starts;
				}
				// Stops as soon as every collected result maps all atoms of the larger molecule.
				if (hasFullMapping(results)) {
					break starts;
				}
			}
		}
		// put everything back
		for (MappingPath path : results) {
			int[] map = path.getMap();
			int[] row = new int[map.length];
			// Rows are indexed by original atom index in the larger molecule and hold original
			// indices in the smaller one, or -1 for an unmatched atom.
			for (int i = 0; i < row.length; i++) {
				row[largeSnapshot.getOriginal(i)] = map[i] < 0 ? -1 : smallSnapshot
						.getOriginal(map[i]);
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * Returns whether the values of descriptors are allowed to map. This is a
	 * simple atom matching rule.
	 * 
	 * @param descriptor1 atoms' descriptor
	 * @param descriptor2 another atom descriptor
	 * @return <code>true</code> if a match
	 */
	private static boolean isMatch(final long descriptor1, final long descriptor2) {
		// 400 is above any real atomic number plus the 100 offset (200+atno), but it also rejects
		// unmapped atoms under offset 300 and atoms with maps above 300.
		if (AtomDescriptor.getAtnoFromHash(descriptor1) > 400) { // pseudo
			return false;
		}
		if (descriptor1 == descriptor2) {
			return true;
		}
		// Atoms with the same atomic-number part may start a search even if the other fields
		// differ; extension itself requires exactly equal descriptors.
		if (AtomDescriptor.getAtnoFromHash(descriptor1) == AtomDescriptor
				.getAtnoFromHash(descriptor2)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the list is not empty and every mapping in it maps all atoms.
	 * 
	 * @param largeMaps list of mappings
	 * @return true or false
	 */
	private static boolean hasFullMapping(final List<MappingPath> largeMaps) {
		for (MappingPath largeMap : largeMaps) {
			for (int i = 0; i < largeMap.mapping.length; i++) {
				if (!largeMap.isMapped(i)) {
					return false;
				}
			}
		}
		return !largeMaps.isEmpty();
	}

	/**
	 * Returns whether mapping is already existing in this mapping list.
	 * 
	 * @param index1 atom index in large mol
	 * @param index2 atom index in small mol
	 * @param startMaps current mappings
	 * @return <code>true</code> if mapping would be unique (do not start if
	 *         true!)
	 */
	private static boolean isAlreadyMapped(final int index1, final int index2,
			final List<MappingPath> startMaps) {
		for (MappingPath startMap : startMaps) {
			if (startMap.isUsedMapping(index1, index2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a mapping. Also extends mappings. Star starts on the large
	 * molecule and ends on the small molecule.
	 * 
	 * @param atom1 start atom in large molecule
	 * @param atom2 start atom in small molecule
	 */
	private void startMapping(final int atom1, final int atom2) {
		startCount++;
		// start mapping
		MappingPath path = new MappingPath(largeSnapshot.getAtoms().length);
		path.map(atom1, atom2);
		queue.add(path);
		while (!queue.isEmpty()) {
			MappingPath path1 = queue.remove(0);
			// A true result means the neighbourhood looks symmetric, so the same path is also
			// extended in reverse neighbour order.
			if (extendPath(path1, false)) {
				extendPath(path1, true);
			}
		}
	}

	/**
	 * Returns the maximal count of the same atoms (hashwise in descriptor).
	 * 
	 * @param snapshot snapshot to calculate
	 * @return atom count
	 */
	private static int getMaxSameAtomCount(final Snapshot snapshot) {
		if (snapshot.getAtoms().length == 0) {
			return 0;
		}
		long[] descs = snapshot.getAtoms();
		long last = descs[descs.length - 1];
		int result = 0;
		boolean open = true;
		// Counts only the run of equal descriptors at the end of the array.
		for (int i = descs.length - 1; i >= 0 && open; i--) {
			if (descs[i] == last) {
				result++;
			} else {
				open = false;
			}
		}
		return result;
	}

	/**
	 * Extends an existing path: for all neighbours try to map.
	 * 
	 * @param path path to extend
	 * @param reverse use reverse iterating
	 * @return <code>true</code> if the path should also be extended in reverse order
	 */
	private boolean extendPath(final MappingPath path, final boolean reverse) {
		// Arrays.asList is backed by the returned row, so the reverse below reorders that array as
		// well.
		List<int[]> toExtend = Arrays.asList(largeSnapshot.getConnectionTable()[path.lastAtom]);
		boolean mappedAtom = false;
		if (reverse) {
			Collections.reverse(toExtend);
		}
		// checking for symmetry
		boolean exact = !reverse && !neighboursShareClass(toExtend)
				&& getNotMappedNeighbourCount(path, toExtend) > 2
				&& hasRepeatedCarbon(toExtend);
		List<MappingPath> newList = new ArrayList<MappingPath>();
		// Only the first unmapped neighbour that yields candidates branches the path. Later
		// unmapped neighbours are parked in waiting, each with lastAtom as its source.
		for (int[] tmp : toExtend) {
			if (!path.isMapped(tmp[0])) {
				if (mappedAtom) {
					// already another atom is mapped, adding to waiting
					path.addWaitingAtom(new int[] { tmp[0], tmp[1], path.lastAtom });
				} else {
					// found a not mapped neighbour
					newList = extendMappings(path, path.lastAtom, tmp[0],
							tmp[1]);
					mappedAtom = !newList.isEmpty();
					queue.addAll(newList);
				}
			}
		}
		if (!mappedAtom) { // no more atom for a path: extension is finished!
			if (path.waiting.isEmpty()) {
				results.add(path);
			} else {
				// trying to restart ths waiting extension
				int[] waiting = path.waiting
						.remove(path.waiting.size() - 1);
				List<MappingPath> list = extendMappings(path, waiting[2],
						waiting[0], waiting[1]);
				queue.addAll(list);
				if (list.isEmpty()) {
					if (path.waiting.isEmpty()) {
						results.add(path);
					} else {
						// it is important to check it the path is added for
						// further!
						if (!queue.contains(path)) {
							queue.add(path);
						}
					}
				}
			}
		} else {
			// atom is mapped, adding up waiting conditions to the new mappings
			for (MappingPath newPath : newList) {
				// Inherited entries whose atom the new path has just mapped are dropped by
				// addWaitingAtom.
				for (int[] wa : path.waiting) {
					newPath.addWaitingAtom(wa);
				}
			}
		}
		return exact;
	}

	/**
	 * Returns <code>true</code> if all neighbours share the same
	 * classification.
	 * 
	 * @param toExtend neighbour atoms
	 * @return <code>true</code> if all is in the same class
	 */
	private boolean neighboursShareClass(final List<int[]> toExtend) {
		if (toExtend != null && toExtend.size() >= 2) {
			if (atomClasses.length <= toExtend.get(0)[1]) {
				return false;
			}
			int glob = atomClasses[toExtend.get(0)[1]];
			for (int[] tmp : toExtend) {
				if (tmp[1] >= atomClasses.length
						|| atomClasses[tmp[1]] != glob) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Gets the number of not-mapped neighbours.
	 * 
	 * @param path path
	 * @param neighbours neighbours of the current atom on the path
	 * @return number of not mapped neighbours
	 */
	private static int getNotMappedNeighbourCount(final MappingPath path,
			final List<int[]> neighbours) {
		int original = neighbours.size();
		for (int[] neighbour : neighbours) {
			if (path.isMapped(neighbour[0])) {
				original--;
			}
		}
		return original;
	}

	/**
	 * Returns <code>true</code> if two neighbours of carbon atom are the same.
	 * Scans all neighbours of a carbon atom.
	 * 
	 * @param neighbours neighbour atoms
	 * @return <code>true</code> if there is a repeated carbon atom
	 */
	private boolean hasRepeatedCarbon(final List<int[]> neighbours) {
		int[] last = null;
		for (int[] neighbour : neighbours) {
			if (last != null) {
				if (largeSnapshot.getAtoms()[last[0]] == largeSnapshot
						.getAtoms()[neighbour[0]]) {
					// two atoms are the same, check that they are carbon
					if (AtomDescriptor
							.getAtnoFromHash(largeSnapshot.getAtoms()[last[0]]) == 6) {
						return true;
					}
				}
			}
			last = neighbour;
		}
		return false;
	}

	/**
	 * Extends an atom mapping if possible. Method returns an empty list if not
	 * succeded.
	 * 
	 * @param path current path
	 * @param source source atom in large molecule
	 * @param connectedTo connected atoms in large molecule
	 * @param bondType bond type between source and connectedTo
	 * @return list of mappings (maybe empty) that extends one-one atom mapping
	 */
	private List<MappingPath> extendMappings(final MappingPath path,
			final int source, final int connectedTo, final int bondType) {
		List<MappingPath> result = new ArrayList<MappingPath>();
		List<Integer> localResults = new ArrayList<Integer>();
		// source is always mapped on this path, so targetAtom is at least 0.
		int targetAtom = path.mapping[source];
		// extend
		int[][] position = smallSnapshot.getConnectionTable()[targetAtom];
		for (int i = 0; i < position.length; i++) {
			int targetAtom2 = position[i][0];
			if (isBondTypeMatch(position[i][1], bondType)
					&& smallSnapshot.getAtoms()[targetAtom2] == largeSnapshot
							.getAtoms()[connectedTo]) {
				if (!path.isMappingUsed(targetAtom2)) {
					localResults.add(targetAtom2);
					// A terminal atom's equal candidates are interchangeable, so the first one is
					// enough.
					if (largeSnapshot.getConnectionTable()[connectedTo].length == 1) {
						break;
					}
				}
			}
		}
		// checking on the same ring properties: exclude tetra configurations
		BitSet usedClasses = new BitSet(atomClasses.length);
		for (Integer localResult : localResults) {
			if (!usedClasses.get(atomClasses[localResult])) {
				MappingPath tmp2 = path.clone();
				tmp2.map(connectedTo, localResult);
				result.add(tmp2);
				usedClasses.set(atomClasses[localResult]);
			}
		}
		return result;
	}

	/**
	 * Returns whether two bond types matches.
	 * 
	 * @param type1 bond type in molecule
	 * @param type2 bond type in another molecule
	 * @return <code>true</code> if one can be substituted for the other
	 */
	private static boolean isBondTypeMatch(final int type1, final int type2) {
		// Aromatic matches single, double or aromatic in either order; every other type must be
		// equal. For example, single against double does not match.
		if (type1 == MolBond.AROMATIC) {
			return type2 == MolBond.SINGLE || type2 == MolBond.DOUBLE
					|| type2 == MolBond.AROMATIC;
		} else if (type2 == MolBond.AROMATIC) {
			return type1 == MolBond.SINGLE || type1 == MolBond.DOUBLE
					|| type1 == MolBond.AROMATIC;
		} else {
			return type1 == type2;
		}
	}

	@Override
	protected boolean mapReaction(final Molecule reactant, final Molecule otherReactant,
			final Molecule product) {
		// map heavy atoms first
		if (!map(reactant, otherReactant, product, keepMapping, 100)) {
			return false;
		}
		// start mapping using partial mapping
		int max = Math.max(getMaxMap(product), getMaxMap(reactant));
		max = Math.max(max, getMaxMap(otherReactant));
		// New maps from the second pass are shifted above every existing map so they cannot
		// collide.
		max++;
		// mapping hydrogens
		Molecule reactant2 = createReducedMolecule(reactant);
		Molecule otherReactant2 = createReducedMolecule(otherReactant);
		Molecule product2 = createReducedMolecule(product);
		if (reactant2.getAtomCount() > 0 && product2.getAtomCount() > 0) {
			// Result is ignored for the return value: the heavy-atom mapping stands even if this
			// pass fails or is skipped.
			if (map(reactant2, otherReactant2, product2, true, 300)) {
				mapByTemplate(reactant, reactant2, max);
				mapByTemplate(otherReactant, otherReactant2, max);
				mapByTemplate(product, product2, max);
			}
		}
		return true;
	}

	/**
	 * Puts mapping informations from template list to target molecule.
	 * 
	 * @param target target molecule
	 * @param template template molecule
	 * @param max atom-atom map offset
	 */
	private static void mapByTemplate(final Molecule target, final Molecule template, final int max) {
		for (int j = 0; j < template.getAtomCount(); j++) {
			MolAtom atom = template.getAtom(j);
			// Only atoms that were unmapped in the source carry an extra label; anchor atoms are
			// left as they are.
			if (atom.getAtomMap() > 0 && atom.getExtraLabel() != null) {
				target.getAtom(Integer.valueOf(atom.getExtraLabel()))
						.setAtomMap(atom.getAtomMap() + max);
			}
		}
	}

	/**
	 * Creates a "reduced" molecule. Reduced molecule contains all hydrogen atoms which connect to a heavy atom
	 * that is a part of the pattern. I a hydrogen atom is removed from the structure, it's (heavy) index can be
	 * seen in the extra label. Removed atoms represent those which neighbour is mapped in pattern. 
	 * 
	 * @param reactant reactant
	 * @return cloned molecule with some atoms removed
	 */
	private static Molecule createReducedMolecule(final Molecule reactant) {
		Molecule result = reactant.cloneMoleculeWithDocument();
		List<MolAtom> removeAtoms = new ArrayList<MolAtom>();
		for (int i = 0; i < result.getAtomCount(); i++) {
			MolAtom atom = result.getAtom(i);
			if (atom.getAtomMap() != 0) {
				removeAtoms.add(atom);
			} else {
				// Stores the index before any removal, which is the atom's index in the original
				// molecule.
				atom.setExtraLabel(String.valueOf(i)); // an extra label is set, the atom can be restored later
			}
		}
		// need to check all removeAtoms that they are not connected
		for (int i = 0; i < result.getAtomCount(); i++) {
			MolAtom atom = result.getAtom(i);
			if (atom.getAtomMap() == 0) {
				// A mapped atom bonded to an unmapped one stays in the reduced molecule.
				for (MolAtom atom2 : atom.getLigands()) {
					if (atom2.getAtomMap() > 0) { // remove from the reduced list
						removeAtoms.remove(atom2);
					}
				}
			}
		}
		for (MolAtom atom : removeAtoms) {
			result.removeAtom(atom);
		}
		return result;
	}

	/**
	 * Gets the maximum of atom maps in the molecule.
	 * 
	 * @param mol molecule to scan
	 * @return the maximum of atoms
	 */
	private static int getMaxMap(final Molecule mol) {
		int max = 0;
		for (int i = 0; i < mol.getAtomCount(); i++) {
			int a = mol.getAtom(i).getAtomMap();
			if (a > max) {
				max = a;
			}
		}
		return max;
	}

	protected boolean map(final Molecule reactant, final Molecule otherReactant,
			final Molecule product, final boolean usePresentMapping, final int offset) {
		int[][] mappings = new int[2][];
		if (!usePresentMapping) {
			for (int i = 0; i < reactant.getAtomCount(); i++) {
				// clearing present mappings
				reactant.getAtom(i).setAtomMap(0);
			}
			for (int i = 0; i < otherReactant.getAtomCount(); i++) {
				// clearing present mappings
				otherReactant.getAtom(i).setAtomMap(0);
			}
			for (int i = 0; i < product.getAtomCount(); i++) {
				// clearing present mappings
				product.getAtom(i).setAtomMap(0);
			}
		} else {
			// collecting mapping info to push everything back
			mappings[0] = MappingStyleUtil.getMapping(reactant);
			mappings[1] = MappingStyleUtil.getMapping(product);
		}
		// On equal atom counts, product is the smaller and reactant the bigger.
		Molecule smaller = reactant.getAtomCount() < product.getAtomCount() ? reactant
				: product;
		Molecule bigger = reactant.getAtomCount() < product.getAtomCount() ? product
				: reactant;
		// Checked before aromatize, so an oversized pair leaves the molecules unchanged apart from
		// cleared maps.
		if (smaller.getAtomCount() > 200) {
			// performance issues
			return false;
		}
		smaller.aromatize();
		bigger.aromatize();
		int[] grinv1 = new int[smaller.getAtomCount()];
		int[] grinv2 = new int[bigger.getAtomCount()];
		smaller.getGrinv(grinv1);
		bigger.getGrinv(grinv2);
		ExactPartMapper mapper = new ExactPartMapper(new Snapshot(smaller,
				new AtomDescriptor(usePresentMapping, offset),
				new DefaultBondDescriptor()), new Snapshot(bigger,
				new AtomDescriptor(usePresentMapping, offset),
				new DefaultBondDescriptor()), grinv1, grinv2);
		for (int i = 0; i < smaller.getAtomCount(); i++) {
			// no zero mapping!
			smaller.getAtom(i).setAtomMap(i + 1);
		}
		RxnMolecule bestMapping = null;
		double score = -1;
		double bestMatching = 0;
		List<int[]> mappingMatrix = mapper.findMappings();
		// remove near-duplicates
		removeDuplicatesAndSmallMatches(mappingMatrix, Math.max((smaller
				.getAtomCount() / 5), (smaller.getAtomCount() < 10
				&& mappingMatrix.size() < 5) ? 1 : 2));
		filterRelevants(mappingMatrix, 3);
		// fuse separated ring systems
		int count = mappingMatrix.size();
		// count is fixed, so rows appended by fusion are never used as models. They can still be
		// partners for later models, because fuseSeparatedParts reads the size again.
		for (int j = 0; j < count; j++) { // avoid loops
			fuseSeparatedParts(mappingMatrix, j);
		}
		if (mappingMatrix.size() > 1000) {
			// performance issues, limit on processed mappings
			mappingMatrix = getBiggestMappings(mappingMatrix);
		}
		// remove near-duplicates
		removeDuplicatesAndSmallMatches(mappingMatrix, Math.max(
				(smaller.getAtomCount() / 3), 2));
		// limit for big and symmetric molecules
		filterRelevants(mappingMatrix, 5);
		for (int[] tmp : mappingMatrix) {
			int localMatch = 0;
			for (int k = 0; k < bigger.getAtomCount() && k < tmp.length; k++) {
				// The smaller molecule's atom s carries map s+1, so writing tmp[k]+1 gives a
				// matched atom the same map number as its partner. For example, tmp[3] = 0 puts
				// map 1 on bigger atom 3, and an unmatched atom (-1) gets 0.
				bigger.getAtom(k).setAtomMap(tmp[k] + 1);
				if (tmp[k] > -1) {
					localMatch++;
				}
			}
			// Fraction of smaller atoms left unmatched. For 10 atoms with 4 matched it is 0.6,
			// which is allowed; with 2 matched it is 0.8, which is rejected.
			double percentage = 1 - ((double) localMatch / smaller
					.getAtomCount());
			RxnMolecule reactionCandidate = new RxnMolecule();
			// Clones give each candidate its own copy of the maps set above, because the next row
			// overwrites the bigger molecule's maps.
			reactionCandidate.addComponent(reactant.cloneMolecule(), 0);
			reactionCandidate.addComponent(product.cloneMolecule(), 1);
			double actualScore = getScore(reactionCandidate);
			// a score limit against heavy unmatching atoms
			if ((actualScore > score && percentage < 0.7)
					|| (actualScore == score && percentage < bestMatching)) {
				bestMapping = reactionCandidate;
				score = actualScore;
				bestMatching = percentage;
			}
		}
		if (bestMapping == null) {
			// Without a candidate, the saved maps are restored when keepMapping is set, and that
			// flag is the result.
			if (keepMapping) {
				// putting mapping back
				for (int i = 0; i < mappings[0].length; i++) {
					reactant.getAtom(i).setAtomMap(mappings[0][i]);
				}
				for (int i = 0; i < mappings[1].length; i++) {
					product.getAtom(i).setAtomMap(mappings[1][i]);
				}
			}
			// no mapping
			return keepMapping;
		}
		// remove all atom maps which occur only once
		int max = 0;
		HashMap<Integer, List<MolAtom>> map = new HashMap<Integer, List<MolAtom>>();
		for (int i = 0; i < bestMapping.getAtomCount(); i++) {
			int value = bestMapping.getAtom(i).getAtomMap();
			List<MolAtom> atoms = map.get(value);
			if (atoms == null) {
				atoms = new ArrayList<MolAtom>();
				atoms.add(bestMapping.getAtom(i));
				map.put(value, atoms);
			} else {
				atoms.add(bestMapping.getAtom(i));
			}
		}
		// A map number on only one atom pairs nothing, so it is cleared. max still counts it.
		for (Integer key : map.keySet()) {
			List<MolAtom> value = map.get(key);
			if (value.size() == 1) {
				value.get(0).setAtomMap(0); // remove useless mapping!
			}
			if (max < key) {
				max = key;
			}
		}
		// Score weighted by the matched fraction. Very small molecules, under 5 atoms, are
		// accepted regardless.
		double weightedScore = getScore(bestMapping) * (1 - bestMatching);
		boolean accepted = keepMapping || weightedScore > 0.2
				|| (smaller.getAtomCount() < 5);
		if (accepted) {
			// Shared by both calls, so reactant and product atoms with the same original map
			// receive the same new number.
			HashMap<Integer, Integer> classMap = new HashMap<Integer, Integer>(); // maps classes of atoms
			max = mapByTemplate(reactant, bestMapping.getReactant(0),
					usePresentMapping, max, classMap, mappings[0]);
			mapByTemplate(product, bestMapping.getProduct(0),
					usePresentMapping, max, classMap, mappings[1]);
		}
		return accepted;
	}

	/**
	 * Maps a molecule by the structure of another molecule. Atom maps can be kept,
	 * but new atom map value increase will be performed where not mapped atoms found.
	 * 
	 * @param target target molecule to map
	 * @param template template molecule to guide mapping
	 * @param usePresentMapping keep current atom-atom maps
	 * @param max the current maximal atom-atom map
	 * @param classMap saves atom classes to the mapped values of them
	 * @param mapping original mapping of atoms
	 * @return the new maximum value of atom maps
	 */
	private static int mapByTemplate(final Molecule target,
			final Molecule template, final boolean usePresentMapping,
			final int max, final Map<Integer, Integer> classMap, final int[] mapping) {
		int localMax = max;
		for (int i = 0; i < template.getAtomCount(); i++) {
			int map = template.getAtom(i).getAtomMap();
			int tmp = usePresentMapping ? mapping[i] : 0;
			if (usePresentMapping && map == 0 && tmp > 0) {
				// Template atom lost its map but had one originally: give it a fresh number above
				// max, reused for every atom with that original map.
				if (classMap.containsKey(tmp)) {
					map = classMap.get(tmp);
				} else {
					localMax++;
					map = localMax;
					classMap.put(tmp, map);
				}
			}
			// Template is a clone of target, so atom indices correspond one to one.
			target.getAtom(i).setAtomMap(map);
		}
		return localMax;
	}

	/**
	 * Removes duplicates and very small matchings.
	 * 
	 * @param mappingMatrix array of mappings
	 * @param almostMin minimum of mapped atoms
	 */
	private static void removeDuplicatesAndSmallMatches(final List<int[]> mappingMatrix, final int almostMin) {
		for (int i = 0; i < mappingMatrix.size(); i++) {
			if (getMatchCount(mappingMatrix.get(i)) < almostMin) {
				mappingMatrix.remove(i--);
			}
		}
		// int[] uses identity equality, so only the same row instance is dropped as a duplicate,
		// not equal contents.
		LinkedHashSet<int[]> unique = new LinkedHashSet<int[]>();
		unique.addAll(mappingMatrix);
		mappingMatrix.clear();
		mappingMatrix.addAll(unique);
	}

	/**
	 * Filter relevants per atoms. Removes duplicates (if the result is symmetric one or few atom may change).
	 * 
	 * @param mappingMatrix collected mappings
	 * @param limitPerAtom number of mappings per atom
	 */
	private static void filterRelevants(final List<int[]> mappingMatrix, final int limitPerAtom) {
		if (mappingMatrix == null || mappingMatrix.isEmpty()) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<int[]>[] separatedLists = new List[mappingMatrix.get(0).length]; // separate mappings per atoms
		for (int i = 0; i < separatedLists.length; i++) {
			separatedLists[i] = new ArrayList<int[]>();
		}
		for (int[] mapping : mappingMatrix) {
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] != -1) {
					separatedLists[i].add(mapping);
				}
			}
		}
		for (int i = 0; i < separatedLists.length; i++) {
			// Descending by mapped-atom count; the stable sort keeps input order among ties.
			Collections.sort(separatedLists[i], new Comparator<int[]>() {
				@Override
				public int compare(final int[] o1, final int[] o2) {
					int count1 = 0;
					for (int i = 0; i < o1.length; i++) {
						if (o1[i] != -1) {
							count1++;
						}
					}
					int count2 = 0;
					for (int i = 0; i < o2.length; i++) {
						if (o2[i] != -1) {
							count2++;
						}
					}
					return count2 - count1;
				}
			});
		}
		mappingMatrix.clear();
		for (int i = 0; i < separatedLists.length; i++) {
			for (int j = 0; j < separatedLists[i].size() && j < limitPerAtom; j++) {
				int[] row1 = separatedLists[i].get(j);
				// contains also compares arrays by identity.
				if (!mappingMatrix.contains(row1)) {
					mappingMatrix.add(row1);
				}
			}
		}
	}

	/**
	 * @param t1 mapping row
	 * @return number of matched atoms (mapped)
	 */
	private static int getMatchCount(final int[] t1) {
		int result = 0;
		for (int k = 0; k < t1.length; k++) {
			if (t1[k] > -1) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns only the biggest mappings in the list.
	 * 
	 * @param mappingMatrix the list of original mappings
	 * @return filtered mappings
	 */
	private static List<int[]> getBiggestMappings(final List<int[]> mappingMatrix) {
		List<int[]> result = new ArrayList<int[]>();
		int min = Integer.MAX_VALUE;
		int[] table = new int[mappingMatrix.size()];
		for (int i = 0; i < table.length; i++) {
			// Keeps only the rows with the fewest unmapped atoms; ties are all kept.
			table[i] = getUnmappedAtomCount(mappingMatrix.get(i));
			if (min > table[i]) {
				min = table[i];
			}
		}
		for (int i = 0; i < table.length; i++) {
			if (table[i] == min) {
				result.add(mappingMatrix.get(i));
			}
		}
		return result;
	}

	/**
	 * Counts the number of unmapped atoms in a mapping row.
	 * 
	 * @param t1 table to count (already mapped elements)
	 * @return number of unmapped atoms
	 */
	private static int getUnmappedAtomCount(final int[] t1) {
		int result = 0;
		for (int i : t1) {
			if (i == -1) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Tries to fuse the given mapping form list with others.
	 * 
	 * @param mappingMatrix mappings
	 * @param modelIndex index model for mapping
	 */
	private static void fuseSeparatedParts(final List<int[]> mappingMatrix, final int modelIndex) {
		int count = mappingMatrix.size();
		int[] row1 = mappingMatrix.get(modelIndex);
		int[] tableCheck = new int[row1.length]; // check if unique mapping
		boolean canFuse = true;
		for (int j = modelIndex + 1; j < count; j++) {
			Arrays.fill(tableCheck, -1);
			canFuse = true;
			int[] row2 = new int[row1.length];
			int[] row3 = mappingMatrix.get(j);
			boolean hasSameElement = false;
			boolean hasDifElement = false;
			for (int i = 0; i < row2.length && canFuse; i++) {
				// A result position takes row1's value when both rows agree, or when row3 is
				// unmapped and row1's small atom is not yet used. tableCheck tracks used small
				// atoms, so no small atom is assigned twice.
				if (row1[i] == row3[i] || (row3[i] == -1 && tableCheck[row1[i]] == -1)) {
					row2[i] = row1[i];
					hasSameElement = true;
					if (row1[i] > -1) {
						tableCheck[row1[i]] = i;
					}
				} else if (row1[i] == -1 && tableCheck[row3[i]] == -1) {
					row2[i] = row3[i];
					hasDifElement = true;
					tableCheck[row3[i]] = i;
				} else {
					canFuse = false; // something is collapsing
				}
			}
			// A fused row is added only if both rows contributed, so it is never a copy of either.
			if (canFuse && hasSameElement && hasDifElement) {
				mappingMatrix.add(row2);
			}
		}
	}

	/**
	 * Scores a mapping using the ZsM and the added bond percentage scores.
	 * 
	 * @param reaction reaction candidate
	 * @return general score
	 */
	private static double getScore(final RxnMolecule reaction) {
		// Product of the two scores, so a zero from either one zeroes the result.
		return new MappingScoreGeneratorZsM().score(reaction)
				* new AddedBondPercentageScore().score(reaction);
	}

}
