/*
 * Stand-in for the outside structure library, written from its callers: reads molecules and
 * reactions, parsed by the Chemistry Development Kit. Formats: "smiles", one molecule or reaction
 * (reactants>agents>products, maps written :n) a line, and "rxn", one MDL RXN V2000 reaction.
 */
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MolImporter implements AutoCloseable {

    /**
     * The format names this stand-in reads and MolExporter writes.
     */
    static final List<String> FORMATS = List.of("smiles", "rxn");

    private final BufferedReader reader;
    private final String format;

    public MolImporter(String fileName, String format) throws IOException {
        this(new FileInputStream(fileName), format);
    }

    public MolImporter(InputStream in, String format) {
        if (!FORMATS.contains(format)) {
            throw new IllegalArgumentException("Unknown format: " + format);
        }
        this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.format = format;
    }

    /**
     * One molecule or reaction a next(); reactions come as RxnMolecule. A record that does not
     * parse ends the iteration with an exception that names it.
     */
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {

            private int recordNumber = 0;
            private String next = readRecord();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Molecule next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                String record = next;
                recordNumber++;
                try {
                    return parse(record);
                } catch (CDKException | IllegalArgumentException ex) {
                    next = null;
                    throw new IllegalArgumentException("Record " + recordNumber + " cannot be read as " + format + ": " + record, ex);
                } finally {
                    if (next != null) {
                        next = readRecord();
                    }
                }
            }
        };
    }

    private String readRecord() {
        try {
            if ("rxn".equals(format)) {
                StringBuilder record = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    record.append(line).append('\n');
                }
                return record.length() == 0 ? null : record.toString();
            }
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank()) {
                    return line.trim().split("\\s+")[0];
                }
            }
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private Molecule parse(String record) throws CDKException {
        if ("rxn".equals(format)) {
            try (MDLRXNV2000Reader rxnReader = new MDLRXNV2000Reader(new StringReader(record))) {
                return CdkBridge.fromCdk(rxnReader.read(CdkBridge.getBuilder().newReaction()));
            } catch (IOException ex) {
                throw new CDKException(ex.getMessage(), ex);
            }
        }
        SmilesParser parser = new SmilesParser(CdkBridge.getBuilder());
        if (record.contains(">")) {
            IReaction reaction = parser.parseReactionSmiles(record);
            return CdkBridge.fromCdk(reaction);
        }
        return CdkBridge.fromCdk(parser.parseSmiles(record));
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
