import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import com.beldetia.mapper.AutoMapper;

/**
 * Maps every reaction of a reactions file (reaction SMILES, one a line) and writes them with
 * their atom maps as SMILES to standard output.
 *
 * Run from the project root, after building:
 *   java -cp "target/classes:$(cat target/cp.txt)" examples/MapReactions.java examples/reactions.smi
 */
public class MapReactions {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MapReactions <reactions.smi>");
            System.exit(2);
        }
        try (MolImporter in = new MolImporter(args[0], "smiles");
             MolExporter out = new MolExporter(System.out, "smiles")) {
            AutoMapper.mapReaction(in, out);
        } catch (IllegalStateException ex) {
            // Mapping needs a licence; without one every reaction is refused.
            System.err.println("Cannot map " + args[0] + ": " + ex.getMessage());
            System.exit(1);
        }
    }
}
