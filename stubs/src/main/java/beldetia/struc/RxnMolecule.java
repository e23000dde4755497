/*
 * Stand-in for the outside structure library, written from its callers: a reaction of reactant,
 * product and agent components. Its atoms and bonds run over all components in one fixed order:
 * reactants, agents, products.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Components sit in three lists indexed by kind 0, 1 and 2, and the overrides read atoms and bonds
 * only from them, walking reactants, then agents, then products on each call. So getAtom(i)
 * subtracts each earlier component's count in turn. For example, with reactants of 3 and 2 atoms,
 * index 4 gives 4 - 3 = 1, which is atom 1 of the second reactant.
 */
public class RxnMolecule extends Molecule {

    private static final int REACTANTS = 0;
    private static final int PRODUCTS = 1;
    private static final int AGENTS = 2;

    private final List<List<Molecule>> components = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private boolean guiContracted;

    /**
     * @return molecule when it is a reaction, else null
     */
    public static RxnMolecule getReaction(Molecule molecule) {
        return molecule instanceof RxnMolecule ? (RxnMolecule) molecule : null;
    }

    /**
     * @param kind 0 reactant, 1 product, 2 agent
     */
    public void addComponent(Molecule molecule, int kind) {
        components.get(kind).add(molecule);
    }

    public Molecule removeComponent(int kind, int index) {
        return components.get(kind).remove(index);
    }

    public Molecule getReactant(int i) {
        return components.get(REACTANTS).get(i);
    }

    public Molecule getProduct(int i) {
        return components.get(PRODUCTS).get(i);
    }

    public Molecule getAgent(int i) {
        return components.get(AGENTS).get(i);
    }

    public int getReactantCount() {
        return components.get(REACTANTS).size();
    }

    public int getProductCount() {
        return components.get(PRODUCTS).size();
    }

    public int getAgentCount() {
        return components.get(AGENTS).size();
    }

    public Molecule[] getReactants() {
        return components.get(REACTANTS).toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components.get(PRODUCTS).toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components.get(AGENTS).toArray(new Molecule[0]);
    }

    private List<Molecule> ordered() {
        List<Molecule> result = new ArrayList<>(components.get(REACTANTS));
        result.addAll(components.get(AGENTS));
        result.addAll(components.get(PRODUCTS));
        return result;
    }

    @Override
    public int getAtomCount() {
        int count = 0;
        for (Molecule component : ordered()) {
            count += component.getAtomCount();
        }
        return count;
    }

    @Override
    public MolAtom getAtom(int i) {
        for (Molecule component : ordered()) {
            if (i < component.getAtomCount()) {
                return component.getAtom(i);
            }
            i -= component.getAtomCount();
        }
        throw new IndexOutOfBoundsException("No atom " + i + " past the last component");
    }

    @Override
    public MolAtom[] getAtomArray() {
        List<MolAtom> result = new ArrayList<>();
        for (Molecule component : ordered()) {
            result.addAll(component.atoms);
        }
        return result.toArray(new MolAtom[0]);
    }

    @Override
    public int getBondCount() {
        int count = 0;
        for (Molecule component : ordered()) {
            count += component.getBondCount();
        }
        return count;
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule component : ordered()) {
            if (i < component.getBondCount()) {
                return component.getBond(i);
            }
            i -= component.getBondCount();
        }
        throw new IndexOutOfBoundsException("No bond " + i + " past the last component");
    }

    @Override
    public void aromatize() {
        for (Molecule component : ordered()) {
            component.aromatize();
        }
    }

    @Override
    public void aromatize(int method) {
        for (Molecule component : ordered()) {
            component.aromatize(method);
        }
    }

    /**
     * A deep copy of every component, in the same order.
     */
    @Override
    public Molecule cloneMolecule() {
        RxnMolecule clone = new RxnMolecule();
        for (int kind = 0; kind < components.size(); kind++) {
            for (Molecule component : components.get(kind)) {
                clone.addComponent(component.cloneMolecule(), kind);
            }
        }
        clone.guiContracted = guiContracted;
        return clone;
    }

    @Override
    public int getDim() {
        for (Molecule component : ordered()) {
            if (component.getDim() == 2) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * A display flag, kept and otherwise unused.
     */
    public void setGUIContracted(boolean guiContracted) {
        this.guiContracted = guiContracted;
    }
}
