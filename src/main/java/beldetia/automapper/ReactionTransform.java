/*
 * Holds the result of ReactionMapping.getTransform: the two fused molecules, the atoms and bonds
 * selected on each side, and the radius used to grow the selections. All fields are final and set
 * once by the package-private constructor, and the getters return the stored references.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

final class ReactionTransform {

    private final Molecule fusedReactants;

    private final Molecule fusedProducts;

    private final SelectionMolecule reactantSide;

    private final SelectionMolecule productSide;

    private final int radius;

    ReactionTransform(Molecule fusedReactants, Molecule fusedProducts,
        SelectionMolecule reactantSide, SelectionMolecule productSide, int radius) {

        this.fusedReactants = fusedReactants;
        this.fusedProducts = fusedProducts;
        this.reactantSide = reactantSide;
        this.productSide = productSide;
        this.radius = radius;
    }

    public Molecule getFusedReactants() {
        return fusedReactants;
    }

    public Molecule getFusedProducts() {
        return fusedProducts;
    }

    public SelectionMolecule getReactantSide() {
        return reactantSide;
    }

    public SelectionMolecule getProductSide() {
        return productSide;
    }

    public int getRadius() {
        return radius;
    }
}
