/*
 * Shared frame for reaction mappers: map checks the license, remembers the existing mapping when
 * keepMapping is set, and hands fused reactant, agent and product molecules built from a clone to
 * the subclass's mapReaction. On success the clone's map numbers are copied back to the input by
 * atom index and the style is appended; on failure the input is left as it was.
 */
package com.beldetia.mapper;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class ReactionMapper implements Licensable, Mapper<RxnMolecule> {

    private String licenseEnvironment;
    protected boolean mark = false;
    protected MappingStyle mappingStyle = MappingStyle.COMPLETE;
    protected boolean keepMapping = true;

    @Override
    public final boolean map(RxnMolecule rxnMol) {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);

        // Read before any change, so appendStyle receives the input's numbers as they were; null
        // when existing maps are not kept.
        final int[] mapping = keepMapping ? MappingStyleUtil.getMapping(rxnMol) : null;

        // Pairs each clone atom with the input atom at the same index, built before mapReaction
        // runs so results can be written back.
        final RxnMolecule cloned = (RxnMolecule) rxnMol.cloneMolecule();
        final Map<MolAtom, MolAtom> atomMap = new HashMap<MolAtom, MolAtom>();
        for (int i = 0; i < rxnMol.getAtomCount(); i++) {
            atomMap.put(cloned.getAtom(i), rxnMol.getAtom(i));
        }

        if (mapReaction(fuse(cloned.getReactants()), fuse(cloned.getAgents()), fuse(cloned.getProducts()))) {
            // back-propagate the result
            for (int i = 0; i < cloned.getAtomCount(); i++) {
                atomMap.get(cloned.getAtom(i)).setAtomMap(cloned.getAtom(i).getAtomMap());
            }
            MappingStyleUtil.appendStyle(rxnMol, mark, mappingStyle, mapping);
            return true;
        }

        return false;
    }

    abstract protected boolean mapReaction(Molecule reactant, Molecule agent, Molecule product);

    /**
     * Fuses the given components into a new molecule; an empty array gives an empty molecule.
     */
    protected static Molecule fuse(Molecule[] molecules) {
        final Molecule result = new Molecule();
        for (Molecule molecule : molecules) {
            result.fuse(molecule);
        }
        return result;
    }


    @Override
    public void setMarkBonds(boolean markBonds) {
        this.mark = markBonds;
    }

    @Override
    public void setMappingStyle(MappingStyle mappingStyle) {
        this.mappingStyle = mappingStyle;
    }

    @Override
    public void setKeepMapping(boolean keepMapping) {
        this.keepMapping = keepMapping;
    }


    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    protected final String getProductName() {
        return "Automapper";
    }
}
