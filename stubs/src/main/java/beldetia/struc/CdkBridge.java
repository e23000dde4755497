/*
 * Part of the stand-in for the outside structure library: copies a graph of this package to a
 * container of the Chemistry Development Kit and back, atoms and bonds in the same order, so that
 * the stand-ins hand chemistry on to it.
 */
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import javax.vecmath.Point2d;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Both directions go atoms first, recording each new atom in an identity map keyed by its source
 * atom, and then bonds, which look up their two ends in that map, so atom and bond indices line up
 * between the two graphs. Other stubs rely on this to read CDK results back by position. A null
 * charge, mass, hydrogen count or map from CDK reads as 0, and a mass number of 0 is sent as null.
 * Reactions convert one component at a time, each into its own container.
 */
public final class CdkBridge {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    private static final IBond.Order[] ORDERS = {IBond.Order.SINGLE, IBond.Order.DOUBLE, IBond.Order.TRIPLE};

    private CdkBridge() {
    }

    public static IChemObjectBuilder getBuilder() {
        return BUILDER;
    }

    /**
     * Element, charge, mass, implicit hydrogens, map and 2D coordinates of each atom; bond orders
     * as types 1, 2 and 3, an aromatic bond without an order as type 4.
     */
    public static Molecule fromCdk(IAtomContainer container) {
        Molecule molecule = new Molecule();
        Map<IAtom, MolAtom> atoms = new IdentityHashMap<>();
        for (IAtom cdkAtom : container.atoms()) {
            MolAtom atom = new MolAtom(valueOf(cdkAtom.getAtomicNumber()));
            atom.charge = valueOf(cdkAtom.getFormalCharge());
            atom.massno = valueOf(cdkAtom.getMassNumber());
            atom.implicitHcount = valueOf(cdkAtom.getImplicitHydrogenCount());
            atom.atomMap = valueOf(cdkAtom.getProperty(CDKConstants.ATOM_ATOM_MAPPING));
            Point2d point = cdkAtom.getPoint2d();
            if (point != null) {
                atom.x = point.x;
                atom.y = point.y;
            }
            atoms.put(cdkAtom, atom);
            molecule.add(atom);
        }
        for (IBond cdkBond : container.bonds()) {
            molecule.add(new MolBond(atoms.get(cdkBond.getBegin()), atoms.get(cdkBond.getEnd()), typeOf(cdkBond)));
        }
        return molecule;
    }

    public static RxnMolecule fromCdk(IReaction cdkReaction) {
        RxnMolecule reaction = new RxnMolecule();
        addComponents(reaction, cdkReaction.getReactants(), 0);
        addComponents(reaction, cdkReaction.getProducts(), 1);
        addComponents(reaction, cdkReaction.getAgents(), 2);
        return reaction;
    }

    /**
     * The same graph as a CDK container; an aromatic bond becomes a single bond flagged aromatic
     * with its atoms.
     */
    public static IAtomContainer toCdk(MoleculeGraph graph) {
        IAtomContainer container = BUILDER.newAtomContainer();
        Map<MolAtom, IAtom> atoms = new IdentityHashMap<>();
        for (MolAtom atom : graph.getAtomArray()) {
            IAtom cdkAtom = atom.atno == 0 ? BUILDER.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, "*")
                                           : BUILDER.newInstance(IAtom.class, Elements.ofNumber(atom.atno).symbol());
            cdkAtom.setFormalCharge(atom.charge);
            cdkAtom.setMassNumber(atom.massno == 0 ? null : atom.massno);
            cdkAtom.setImplicitHydrogenCount(atom.implicitHcount);
            if (atom.atomMap > 0) {
                cdkAtom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, atom.atomMap);
            }
            cdkAtom.setPoint2d(new Point2d(atom.x, atom.y));
            container.addAtom(cdkAtom);
            atoms.put(atom, container.getAtom(container.getAtomCount() - 1));
        }
        for (MolBond bond : graph.getBondArray()) {
            IAtom begin = atoms.get(bond.getAtom1());
            IAtom end = atoms.get(bond.getAtom2());
            boolean aromatic = bond.getType() == MolBond.AROMATIC;
            IBond cdkBond = BUILDER.newInstance(IBond.class, begin, end,
                aromatic || bond.getType() < 1 || bond.getType() > 3 ? IBond.Order.SINGLE : ORDERS[bond.getType() - 1]);
            if (aromatic) {
                cdkBond.setIsAromatic(true);
                begin.setIsAromatic(true);
                end.setIsAromatic(true);
            }
            container.addBond(cdkBond);
        }
        return container;
    }

    public static IReaction toCdk(RxnMolecule reaction) {
        IReaction cdkReaction = BUILDER.newReaction();
        for (Molecule reactant : reaction.getReactants()) {
            cdkReaction.addReactant(toCdk(reactant));
        }
        for (Molecule agent : reaction.getAgents()) {
            cdkReaction.addAgent(toCdk(agent));
        }
        for (Molecule product : reaction.getProducts()) {
            cdkReaction.addProduct(toCdk(product));
        }
        return cdkReaction;
    }

    private static void addComponents(RxnMolecule reaction, IAtomContainerSet set, int kind) {
        for (IAtomContainer container : set.atomContainers()) {
            reaction.addComponent(fromCdk(container), kind);
        }
    }

    private static int typeOf(IBond bond) {
        if (bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET) {
            return bond.isAromatic() ? MolBond.AROMATIC : MolBond.SINGLE;
        }
        return bond.getOrder().numeric();
    }

    private static int valueOf(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }
}
