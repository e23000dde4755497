/*
 * Stand-in for the outside structure library, written from its callers: a molecule that owns its
 * atoms and bonds and is their parent.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.stereo.Stereocenters;

import java.util.HashSet;
import java.util.Set;

public class Molecule extends MoleculeGraph {

    public void add(MolAtom atom) {
        atoms.add(atom);
        atom.parent = this;
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        bond.parent = this;
    }

    /**
     * Removes the atom with its bonds.
     */
    public void removeAtom(MolAtom atom) {
        for (MolBond bond : atom.bonds) {
            bonds.remove(bond);
            bond.getOtherAtom(atom).bonds.remove(bond);
        }
        atom.bonds.clear();
        atoms.remove(atom);
        atom.parent = null;
    }

    public void fuse(Molecule molecule) {
        fuse(molecule, true);
    }

    /**
     * Appends the atoms and bonds of molecule themselves, not copies; the lists of molecule stay
     * as they were. With check, a map number of molecule that this one already holds is set to 0.
     */
    public void fuse(Molecule molecule, boolean check) {
        if (molecule == this) {
            return;
        }
        MolAtom[] fusedAtoms = molecule.getAtomArray();
        MolBond[] fusedBonds = molecule.getBondArray();
        if (check) {
            Set<Integer> maps = new HashSet<>();
            for (MolAtom atom : getAtomArray()) {
                maps.add(atom.getAtomMap());
            }
            for (MolAtom atom : fusedAtoms) {
                if (atom.getAtomMap() > 0 && maps.contains(atom.getAtomMap())) {
                    atom.setAtomMap(0);
                }
            }
        }
        for (MolAtom atom : fusedAtoms) {
            add(atom);
        }
        for (MolBond bond : fusedBonds) {
            add(bond);
        }
    }

    /**
     * A deep copy with atoms and bonds in the same order.
     */
    public Molecule cloneMolecule() {
        Molecule clone = new Molecule();
        copyTo(clone);
        return clone;
    }

    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }

    public void aromatize() {
        aromatize(0);
    }

    /**
     * Bonds of aromatic rings get type AROMATIC, in place. One model, CDK's Daylight model, for
     * every method.
     */
    public void aromatize(int method) {
        IAtomContainer container = CdkBridge.toCdk(this);
        try {
            Set<IBond> aromatic = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)))
                .findBonds(container);
            for (int i = 0; i < getBondCount(); i++) {
                if (aromatic.contains(container.getBond(i))) {
                    getBond(i).setFlags(MolBond.AROMATIC, 0xF);
                }
            }
        } catch (CDKException ex) {
            throw new IllegalStateException("Aromaticity cannot be perceived", ex);
        }
    }

    /**
     * Fills classes with equal numbers exactly for topologically equivalent atoms.
     */
    public void getGrinv(int[] classes) {
        IAtomContainer container = CdkBridge.toCdk(this);
        long[] symmetry = Canon.symmetry(container, GraphUtil.toAdjList(container));
        for (int i = 0; i < symmetry.length; i++) {
            classes[i] = (int) symmetry[i];
        }
    }

    /**
     * @return 1 when atom i is a tetrahedral stereocentre by its topology, else 0
     */
    public int getParityType(int i) {
        Stereocenters stereocenters = Stereocenters.of(CdkBridge.toCdk(this));
        return stereocenters.elementType(i) == Stereocenters.Type.Tetracoordinate && stereocenters.isStereocenter(i) ? 1 : 0;
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    public MoleculeGraph smol() {
        return this;
    }
}
