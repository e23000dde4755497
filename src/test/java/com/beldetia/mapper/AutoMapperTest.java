/*
 * Tests the public AutoMapper entry points: static mapping of one reaction, of a list and of an
 * importer-to-exporter stream, the instance map, and the iterator. Every call that reaches the
 * built-in mapper ends in an IllegalStateException saying it is not licensed. A user-supplied
 * Mapper bypasses that, which lets the reading and writing path be checked. Molecules that are not
 * reactions pass through unchanged. The remaining tests cover unmap, which clears every map, and
 * the refusal of a zero thread count.
 */
package com.beldetia.mapper;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.beldetia.mapper.TestReactions.read;
import static com.beldetia.mapper.TestReactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoMapperTest {

    /**
     * Fully mapped esterification with a proton as agent; the proton carries no map number.
     */
    private static final String ESTER = "[CH3:1][C:2](=[O:3])[OH:4].[CH3:5][OH:6]>[H+]>[CH3:1][C:2](=[O:3])[O:6][CH3:5].[OH2:4]";
    /**
     * Two reactions, a blank line, and a plain molecule followed by a name.
     */
    private static final String FILE = ESTER + "\nCC(=O)Cl.NCC>>CC(=O)NCC.Cl\n\nCC[NH3+] ethylammonium\n";

    private static MolImporter importer(String text, String format) {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), format);
    }

    /**
     * A mapper of the user's that keeps the maps it is given.
     */
    private static final class KeepingMapper implements Mapper<RxnMolecule> {

        final List<RxnMolecule> mapped = new ArrayList<>();

        @Override
        public boolean map(RxnMolecule item) {
            mapped.add(item);
            // Returns true without changing anything, so the maps read in are the maps written
            // out.
            return true;
        }

        @Override
        public void setMappingStyle(MappingStyle mappingStyle) {
        }

        @Override
        public void setMarkBonds(boolean markBonds) {
        }

        @Override
        public void setKeepMapping(boolean keepMapping) {
        }
    }

    private static void assertRefused(Executable run) {
        IllegalStateException refusal = assertThrows(IllegalStateException.class, run);
        // The message must contain "not licensed", so the test fails on any other
        // IllegalStateException too.
        assertTrue(refusal.getMessage().contains("not licensed"), refusal.getMessage());
    }

    @Test
    void everyMapEndsInTheLicenceRefusal() {
        assertRefused(() -> AutoMapper.mapReaction(reaction(ESTER)));
        // The list mixes reactions with a plain molecule, CCO; the call is still refused.
        assertRefused(() -> AutoMapper.mapReaction(List.of(reaction(ESTER), reaction(ESTER), read("CCO"))));
        assertRefused(() -> new AutoMapper().map(reaction(ESTER)));
        assertRefused(() -> AutoMapper.iterator(List.<Molecule>of(reaction(ESTER)).iterator()).next());
        assertRefused(() -> AutoMapper.mapReaction(importer(FILE, "smiles"), new MolExporter(new ByteArrayOutputStream(), "smiles")));
        assertFalse(new ControlMapper().isLicensed());
    }

    @Test
    void moleculeThatIsNoReactionPassesUntouched() {
        Molecule molecule = read("[CH3:7]CO");
        Iterator<Molecule> iterator = AutoMapper.iterator(List.of(molecule).iterator());
        // The very same object is returned, with its map 7 untouched.
        assertSame(molecule, iterator.next());
        assertEquals(7, molecule.getAtom(0).getAtomMap());
        assertFalse(iterator.hasNext());
    }

    @Test
    void readsAndWritesReactionsAndMolecules() throws Exception {
        KeepingMapper mapper = new KeepingMapper();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AutoMapper.mapReaction(importer(FILE, "smiles"), new MolExporter(out, "smiles"), mapper);

        // Only the two reactions reach the mapper; the blank line and the plain molecule do not.
        assertEquals(2, mapper.mapped.size());
        RxnMolecule ester = mapper.mapped.get(0);
        assertEquals(List.of(2, 1, 2), List.of(ester.getReactantCount(), ester.getAgentCount(), ester.getProductCount()));
        // 13 atoms: 4 for the acid, 2 for methanol, 1 for the proton, 5 for the ester and 1 for
        // water.
        assertEquals(13, ester.getAtomCount());
        assertEquals(4, ester.getProduct(0).getBondCount());
        MolAtom proton = ester.getAgent(0).getAtom(0);
        assertEquals(List.of(1, 1, 0), List.of(proton.getAtno(), proton.getCharge(), proton.getAtomMap()));
        MolAtom water = ester.getProduct(1).getAtom(0);
        // The water oxygen keeps map 4 and gets its two hydrogens as implicit ones.
        assertEquals(List.of(8, 2, 4), List.of(water.getAtno(), water.getImplicitHcount(), water.getAtomMap()));
        assertEquals(0, mapper.mapped.get(1).getAtom(0).getAtomMap());

        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        // Three lines come out: the two reactions and the molecule, with its name not written.
        assertEquals(3, lines.length);
        // The ester is written back exactly as read, maps and agent included.
        assertEquals(ESTER, lines[0]);
        assertEquals("CC[NH3+]", lines[2]);
    }

    @Test
    void unmapClearsEveryMap() {
        RxnMolecule ester = reaction(ESTER);
        AutoMapper.unmap(ester);
        for (MolAtom atom : ester.getAtomArray()) {
            assertEquals(0, atom.getAtomMap());
        }
    }

    @Test
    void noThreadIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new AutoMapper.Options().setMaxThreadCount(0));
    }
}
