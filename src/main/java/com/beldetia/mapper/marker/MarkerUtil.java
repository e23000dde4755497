package com.beldetia.mapper.marker;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class to collect modified bonds and mark reaction centers based on the atom mappings
 * ({@link beldetia.struc.MolAtom#getAtomMap() Atom map}).
 *
 */
public class MarkerUtil {
	
	/**
	 * <p>Marks the reaction centers in atom mapped reactions. The method marks the bond as reaction center in the RxnMolecule</p>
	 * <ul>
	 * <li>if the bond is added in the product structure or removed from the reactant structure</li>
	 * <li>if the bond order is changed in the reaction</li>
	 * </ul>
	 * <p>Bonds to unmapped explicit hydrogens of a mapped heavy atom are marked as well
	 * if the hydrogen count of the heavy atom changes.</p>
	 * @param reaction the RxnMolecule to process
	 */
	public static void markReactionCenter(RxnMolecule reaction) {
		// createMap keys product atoms to the reactant atoms with the same atom map.
		markReactionCenter(createMap(reaction), reaction);
	}
	
	/**
	 * <p>Marks the reaction centers based on the provided map and modifies the flags of the corresponding bonds.</p>
	 * @param map atom identifiers
	 * @param reaction the RxnMolecule to process
	 * @see #markReactionCenter(RxnMolecule)
	 */
	public static void markReactionCenter(Map<MolAtom, AtomIdentifier> map, RxnMolecule reaction) {
		Map<MolBond, MolBond> changedBonds = new HashMap<MolBond, MolBond>();
		List<MolBond> addedBonds = new ArrayList<MolBond>();
		List<MolBond> removedBonds = new ArrayList<MolBond>();
	
		collectModifiedBonds(map, reaction, addedBonds, removedBonds, changedBonds);
		
		for (MolBond bond : addedBonds) {
			// Added and removed bonds get one flag value and changed bonds another, all under the
			// same mask. The changed-bond loop runs last, so its value wins for a bond that
			// appears in more than one collection.
			bond.setFlags(8192, 61440);
		}
		for (MolBond bond: removedBonds) {
			bond.setFlags(8192, 61440);
		}
		for (MolBond bond : changedBonds.keySet()) {
			bond.setFlags(12288, 61440);
			// Both the key and the value are flagged, so the bond is marked on both sides of the
			// reaction.
			changedBonds.get(bond).setFlags(12288, 61440);
		}
	}

	/**
	 * <p>Collect the modified bonds.</p>
	 * @param map map
	 * @param reaction the RxnMolecule to process
	 * @param addedBonds this parameter should be provided. The bond in the reaction which is not formed between the same atoms in the reactant part of the reaction as in the product part are added to this list.
	 * @param removedBonds this parameter should be provided. The bond in the reaction which is not present between the same atoms in the product part of the reaction as in the reactant part are added to this list.
	 * @param changedBonds this parameter should be provided. The bond in the first part of the reaction which has different type (for eg. single to double) than in the second part of the reaction.
	 */
	public static void collectModifiedBonds(Map<MolAtom, AtomIdentifier> map, RxnMolecule reaction, List<MolBond> addedBonds, List<MolBond> removedBonds, Map<MolBond, MolBond> changedBonds) {
		collectModifiedBonds(map, reaction, addedBonds, removedBonds, changedBonds, false);
	}
	
	/**
	 * Collect the modified bonds of the reaction. It is possible to skip aromatization steps of reactants and products.
	 * @param map map
	 * @param reaction the RxnMolecule to process
	 * @param addedBonds this parameter should be provided. The bond in the reaction which is not formed between the same atoms in the reactant part of the reaction as in the product part are added to this list.
	 * @param removedBonds this parameter should be provided. The bond in the reaction which is not present between the same atoms in the product part of the reaction as in the reactant part are added to this list.
	 * @param changedBonds this parameter should be provided. The bond in the first part of the reaction which has different type (for eg. single to double) than in the second part of the reaction.
	 * @param skipAromatize default value is false. If it is set to true, the reactants and products do not go through aromatization steps during the process.
	 */
	public static void collectModifiedBonds(Map<MolAtom, AtomIdentifier> map, RxnMolecule reaction, List<MolBond> addedBonds, List<MolBond> removedBonds, Map<MolBond, MolBond> changedBonds, boolean skipAromatize) {
		Molecule[] reactants = reaction.getReactants();
		Molecule[] products = reaction.getProducts();

		// Work on clones so aromatization never alters the caller's reaction. bondMap leads from
		// clone bonds back to the original bonds, and atomMap leads from original atoms to clone
		// atoms. Both rely on the clone keeping the original index order.
		Molecule[] reactantClones = new Molecule[reactants.length];
		Molecule[] productClones = new Molecule[products.length];
		Map<MolBond, MolBond> bondMap = new HashMap<MolBond, MolBond>();
		Map<MolAtom, MolAtom> atomMap = new HashMap<MolAtom, MolAtom>();
		Map<MolAtom, AtomIdentifier> newMap = new HashMap<MolAtom, AtomIdentifier>();

		for (int i=0; i < reactants.length; i++) {
			reactantClones[i] = reactants[i].cloneMolecule();
			for (int j=0; j < reactantClones[i].getBondCount(); j++){
				bondMap.put(reactantClones[i].getBond(j), reactants[i].getBond(j));
			}			
			for (int j=0; j < reactantClones[i].getAtomCount(); j++){
				atomMap.put(reactants[i].getAtom(j), reactantClones[i].getAtom(j));
			}
			
			if (!skipAromatize) {
				reactantClones[i].aromatize();
			}
		}

		for(int i=0; i < products.length; i++) {
			productClones[i] = products[i].cloneMolecule();
			for (int j=0;j<productClones[i].getBondCount(); j++){
				bondMap.put(productClones[i].getBond(j), products[i].getBond(j));
			}
			for (int j=0;j<productClones[i].getAtomCount(); j++){
				atomMap.put(products[i].getAtom(j), productClones[i].getAtom(j));
			}
			
			if (!skipAromatize) {
				productClones[i].aromatize();
			}
		}
		
		// Rekeys the product-atom map onto the cloned product atoms. The AtomIdentifier values
		// stay valid because they resolve against reactantClones by index.
		for (MolAtom atom: map.keySet()) {
			newMap.put(atomMap.get(atom), map.get(atom));
		}

		// All three collectors compare the clones, so bond types are compared after aromatization
		// unless skipAromatize is set.
		Map<MolBond, MolBond> innerChangedBonds = collectChangedBonds(newMap, reactantClones);
		List<MolBond> innerAddedBonds = collectAddedBonds(newMap, reactantClones, productClones);
		List<MolBond> innerRemovedBonds = collectRemovedBonds(newMap, reactantClones, productClones);
		for(MolBond bond: innerAddedBonds) {
			addedBonds.add(bondMap.get(bond));
		}
		for(MolBond bond: innerRemovedBonds) {
			removedBonds.add(bondMap.get(bond));
		}
		for(MolBond bond: innerChangedBonds.keySet()) {
			// Keys are reactant bonds and values are product bonds, both translated back to the
			// original molecules.
			changedBonds.put(bondMap.get(bond),bondMap.get(innerChangedBonds.get(bond)));
		}
	}
	
	//Method collects the product bonds that are not present between the corresponding reactant atoms
	private static List<MolBond> collectAddedBonds(Map<MolAtom, AtomIdentifier> atomMap, Molecule[] reactantClones, Molecule[] productClones) {
		List<MolAtom> processedReactantAtoms = new ArrayList<MolAtom>();
		List<MolBond> addedBonds = new ArrayList<MolBond>();
		for (Molecule product: productClones) {
			for (MolBond bond: product.getBondArray()) {
				boolean a1contains = atomMap.containsKey(bond.getAtom1());
				boolean a2contains = atomMap.containsKey(bond.getAtom2());
				// A bond with neither end mapped cannot be related to the reactants and is
				// ignored.
				if (!a1contains && !a2contains)
					continue;
				if (a1contains && a2contains) {
					MolAtom a1 = atomMap.get(bond.getAtom1()).getAtom(reactantClones);
					MolAtom a2 = atomMap.get(bond.getAtom2()).getAtom(reactantClones);					
					if (a1.getBondTo(a2) == null) {
						addedBonds.add(bond);
					}
				} else {
					MolAtom productAtom = a1contains? bond.getAtom1(): bond.getAtom2();
					MolAtom reactantAtom = a1contains ? atomMap.get(bond.getAtom1()).getAtom(reactantClones) : atomMap.get(bond.getAtom2()).getAtom(reactantClones);
					// One mapped end bonded to a hydrogen: total hydrogen counts are compared
					// instead of single bonds, and each reactant atom is handled only once. For
					// example, 1 hydrogen in the reactant and 3 in the product gives diff 2, so at
					// most two product H bonds are marked.
					if (bond.getAtom1().getAtno() == 1 || bond.getAtom2().getAtno() == 1) {
						if (processedReactantAtoms.contains(reactantAtom))
							continue;
						int hc1 = calculateHCount(reactantAtom);
						int hc2 = calculateHCount(productAtom);
						if (hc2 > hc1) {
							int diff = hc2 - hc1;
							for (MolAtom lig: productAtom.getLigands()) {
								if (lig.getAtno() == 1){
									if (atomMap.get(lig) == null || atomMap.get(lig).getAtom(reactantClones).getBondTo(reactantAtom) == null) {
										addedBonds.add(lig.getBondTo(productAtom));
										diff--;
									}
								}
								// Checked after every ligand, including non-hydrogen ones, so the
								// loop stops as soon as enough bonds are marked.
								if (diff == 0) {
									break;
								}
							}
						}
						processedReactantAtoms.add(reactantAtom);
					} else {
						// A mapped atom bonded to an unmapped non-hydrogen atom always counts as a
						// new bond.
						addedBonds.add(bond);
					}
				}				
			}	
		}
		
		return addedBonds;
	}
	
	//Method to calculate total number of hydrogens of an atom
	private static int calculateHCount(MolAtom atom) {
		// Implicit hydrogens plus explicit hydrogen ligands.
		int count = atom.getImplicitHcount();
		for (MolAtom lig: atom.getLigands()) {
			if (lig.getAtno() == 1)
				count++;
		}
		return count;
	}
	
	//Method collects the reactant bonds that are not present between the corresponding product atoms
	private static List<MolBond> collectRemovedBonds(Map<MolAtom, AtomIdentifier> atomMap, Molecule[] reactantClones, Molecule[] productClones) {
		List<MolAtom> processedProductAtoms = new ArrayList<MolAtom>();
		List<MolBond> removedBonds = new ArrayList<MolBond>();
		for (int i=0; i< reactantClones.length; i++) {
			Molecule reactant = reactantClones[i];
			for (int j=0; j<reactant.getBondCount(); j++) {
				MolBond bond = reactant.getBond(j);
				// Built per reactant bond and compared with equals against every mapped product
				// atom, so the cost grows with reactant bonds times product atoms.
				AtomIdentifier atom1 = new AtomIdentifier(i, reactant.indexOf(bond.getAtom1()));
				AtomIdentifier atom2 = new AtomIdentifier(i, reactant.indexOf(bond.getAtom2()));
				MolAtom ma1 = null;
				MolAtom ma2 = null;
				//loop through all atoms in all product molecules
				for (Molecule product : productClones) {
					for (MolAtom atom : product.getAtomArray()) {
						AtomIdentifier ai = atomMap.get(atom);
						if (ai != null) {
							if (ai.equals(atom1)) {
								ma1 = atom;
							} else if (ai.equals(atom2)) {
								ma2 = atom;
							}
						}
					}					
				}
				if (ma1 == null && ma2 == null) 
					continue;
				if (ma1 != null && ma2 != null) {
					if (ma1.getBondTo(ma2) == null) {
						removedBonds.add(bond);
					}
				} else {
					MolAtom a1 = ma1 == null? ma2: ma1;
					if (bond.getAtom2().getAtno() == 1 || bond.getAtom1().getAtno()==1) {
						// The end that was found among the product atoms.
						MolAtom reactantAtom = ma1 == null? bond.getAtom2() : bond.getAtom1();
						if (reactantAtom.getAtno() == 1) {
							// A hydrogen that persists into the products has lost its partner, so
							// its first bond is marked.
							removedBonds.add(reactantAtom.getBond(0));
						} else {							
							// Each product atom is compared by hydrogen count only once.
							if (processedProductAtoms.contains(a1))
								continue;
							int hc1 = calculateHCount(reactantAtom);
							int hc2 = calculateHCount(a1);
							if (hc2 < hc1) {
								int diff = hc1 - hc2;
								for (MolAtom lig: reactantAtom.getLigands()) {
									if (lig.getAtno() == 1){
										// Only hydrogens that no product atom is mapped to count.
										if (!atomMap.containsValue(new AtomIdentifier(i, reactant.indexOf(lig)))) {
											removedBonds.add(lig.getBondTo(reactantAtom));
											diff--;
										}
									}
									if (diff == 0) {
										break;
									}
								}
							}
							// Recorded even when no bond was marked, so later bonds to the same
							// atom are skipped.
							processedProductAtoms.add(a1);
						}
					} else { 
						removedBonds.add(bond);
					}
				}
			}
		}
		
		return removedBonds;
	}

	//Method collects bonds which are present in both reactants and products but differ according to the comparator
	private static Map<MolBond, MolBond> collectChangedBonds(Map<MolAtom, AtomIdentifier> atomMap, Molecule[] reactantClones, Comparator<MolBond> bondComparator) {
		Map<MolBond, MolBond> changedBonds = new HashMap<MolBond, MolBond>();
		for (MolAtom atom: atomMap.keySet()) {
			for (MolAtom lig : atom.getLigands()) {
				if (atomMap.get(atom) == null || atomMap.get(lig) == null) {
					continue;
				}
				MolAtom a1 = atomMap.get(atom).getAtom(reactantClones);
				MolAtom a2 = atomMap.get(lig).getAtom(reactantClones);
				// getAtom returns null for orphan identifiers.
				if (a1 == null || a2 == null)
					continue;
				MolBond bond = a1.getBondTo(a2);
				if (bond != null) {
					MolBond reactantBond = atom.getBondTo(lig);
					// Called with the reactant-side bond first. Each bonded pair is visited from
					// both ends, but it is stored under the same key, so the second visit only
					// overwrites the entry.
					if (bondComparator.compare(bond, reactantBond) != 0) {
						changedBonds.put(bond, reactantBond);
					}
				}
			}
		}

		return changedBonds;
	}

	private static Map<MolBond, MolBond> collectChangedBonds(Map<MolAtom, AtomIdentifier> atomMap, Molecule[] reactantClones) {
		return collectChangedBonds(atomMap, reactantClones, TYPE_BASED_BOND_COMPARATOR);
	}

	/**
	 * Type-based bond comparator, bonds are equal if their types are equal.
	 */
	public static final Comparator<MolBond> TYPE_BASED_BOND_COMPARATOR = new Comparator<MolBond>() {
		@Override
		public int compare(MolBond bond1, MolBond bond2) {
			if (bond1.getType() != bond2.getType()) {
				// Bond types are small ints, so the difference gives the sign.
				return bond1.getType() - bond2.getType();
			}

			return 0;
		}
	};

	/**
	 * Bond comparator takes all bond properties (e.g. stereo) into account, two bonds are equal if all properties are equal.
	 */
	public static final Comparator<MolBond> COMPLETE_BOND_COMPARATOR = new Comparator<MolBond>() {
		@Override
		public int compare(MolBond bond1, MolBond bond2) {
			if (bond1.getType() != bond2.getType()) {
				return bond1.getType() - bond2.getType();
			}

			if (bond1.getFlags() != bond2.getFlags()) {
				// Returns -1 regardless of argument order, so this comparator only distinguishes
				// equal from different and gives no consistent ordering.
				return -1;
			}

			if (bond1.propertyCount() != bond2.propertyCount()) {
				return -1;
			}

			// The double cast treats the key set as Strings; a non-String key would throw
			// ClassCastException here.
			for (String propName : (Set<String>) (Set) bond1.propertyKeySet()) {
				if (bond1.getProperty(propName) == null) {
					if (bond2.getProperty(propName) != null) {
						return -1;
					}
				} else if (!bond1.getProperty(propName).equals(bond2.getProperty(propName))) {
					return -1;
				}
			}

			// For bonds of type 2, canBeCT and getStereo2 results must also match.
			if (bond1.getType() == 2) {
				if (bond1.getParent().canBeCT(bond1) != bond2.getParent().canBeCT(bond2)) {
					return -1;
				}
				if (bond1.getParent().getStereo2(bond1) != bond2.getParent().getStereo2(bond2)) {
					return -1;
				}
			}

			return 0;
		}
	};

	/**
	 * Maps the mapped product atoms to the identifiers of the reactant atoms having the same atom map.
	 * @param rxnMolecule the RxnMolecule to process
	 * @return this value is never null
	 */
	public static Map<MolAtom, AtomIdentifier> createMap(RxnMolecule rxnMolecule) {
		// Atom map 0 means unmapped. With reactant maps 1 to 5, the array has length 6 and slot 0
		// is never filled.
		int maxMap = 0;
		for (Molecule mol : rxnMolecule.getReactants()) {
			for (MolAtom atom : mol.getAtomArray()) {
				maxMap = Math.max(maxMap, atom.getAtomMap());
			}
		}

		AtomIdentifier[] mapping = new AtomIdentifier[maxMap + 1]; 
		for (int moleculeIndex = 0; moleculeIndex < rxnMolecule.getReactantCount(); moleculeIndex++) {
			MolAtom[] atoms = rxnMolecule.getReactant(moleculeIndex).getAtomArray();
			for (int atomIndex = 0; atomIndex < atoms.length; atomIndex++) {
				MolAtom atom = atoms[atomIndex];
				if (atom.getAtomMap() != 0) {
					// If a map value repeats among reactant atoms, the last atom in molecule and
					// atom order wins.
					mapping[atom.getAtomMap()] = new AtomIdentifier(moleculeIndex, atomIndex, atom.getAtomMap());
				}
			}
		}

		Map<MolAtom, AtomIdentifier> map = new HashMap<>();
		for (Molecule mol : rxnMolecule.getProducts()) {
			for (MolAtom atom : mol.getAtomArray()) {
				AtomIdentifier ai = null;
				// Product maps above the reactant maximum, or with no reactant counterpart,
				// produce no entry.
				if (atom.getAtomMap() != 0 && mapping.length > atom.getAtomMap()) {
					ai = mapping[atom.getAtomMap()];
				}
				
				if (ai != null) {
					// Product atoms sharing a map value share the same AtomIdentifier instance.
					map.put(atom, ai);
				}
			}
		}
		
		return map;
		
	}


}
