package com.beldetia.mapper;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the molecules and reactions the tests work on, as a user reads them.
 */
public final class TestReactions {

    private TestReactions() {
    }

    public static Molecule read(String smiles) {
        return new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)), "smiles")
            .iterator().next();
    }

    public static RxnMolecule reaction(String smiles) {
        return (RxnMolecule) read(smiles);
    }
}
