package com.beldetia.mapper;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.util.concurrent.Processor;
import com.beldetia.util.concurrent.Worker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Performs automatic atom-to-atom mapping on reactions.
 *
 * Multithreading: This util class provides a number of static utility methods for atom-to-atom mapping of a collection
 * of reactions with multithreading support.
 * The static methods create one mapper instance per worker, and each worker maps a range of reactions
 * of the collection.
 */
public final class AutoMapper implements Mapper<RxnMolecule> {

    /**
     * System property that overrides the worker cache size. Only a value that parses to an int of
     * 1 or more is used; anything else falls back to DEFAULT_CACHE_SIZE.
     */
    public static final String DEFAULT_CACHE_SIZE_PROPERTY = "beldetia.automapper.AutoMapper.cacheSize";
    public static final int DEFAULT_CACHE_SIZE = 1000;

    /**
     * Settings for the mappers the static methods create. Setters return this so calls can be
     * chained. By default a mapper uses complete style, marks no bonds, keeps existing maps and
     * has no thread cap beyond the processor count.
     */
    public static final class Options {

        private MappingStyle mappingStyle = MappingStyle.COMPLETE;
        private boolean markBonds = false;
        private boolean keepMapping = true;
        /**
         * Integer.MAX_VALUE means no cap of its own. createMappers takes the smaller of this and
         * availableProcessors, so on 8 processors 8 mappers are made.
         */
        private int maxThreadCount = Integer.MAX_VALUE;

        /**
         * @return the selected mapping style
         */
        public MappingStyle getMappingStyle() {
            return mappingStyle;
        }

        /**
         * Sets the mapping style of the created mappers.
         *
         * @param mappingStyle the mappingStyle to set
         */
        public Options setMappingStyle(final MappingStyle mappingStyle) {
            this.mappingStyle = mappingStyle;
            return this;
        }

        /**
         * @return if bond marking is required
         */
        public boolean isMarkBonds() {
            return markBonds;
        }

        /**
         * Sets if the bonds of the reaction centre should be marked by the created mappers.
         *
         * @param markBonds the markBonds to set
         */
        public Options setMarkBonds(final boolean markBonds) {
            this.markBonds = markBonds;
            return this;
        }

        /**
         * @return if keep mapping is selected
         */
        public boolean isKeepMapping() {
            return keepMapping;
        }

        /**
         * Sets if the existing atom mapping that came with reactions should
         * be kept during mapping.
         *
         * @param keepMapping the keepMapping to set
         */
        public Options setKeepMapping(final boolean keepMapping) {
            this.keepMapping = keepMapping;
            return this;
        }

        /**
         * @return the maxThreadCount
         */
        public int getMaxThreadCount() {
            return maxThreadCount;
        }

        /**
         * When mapping a collection of reactions, the {@link AutoMapper} creates concurrent mapper instances.
         * This property defines the maximum number of mapper instances; the number of available
         * processors is also a limit.
         *
         * @param maxThreadCount the maxThreadCount to set
         */
        public Options setMaxThreadCount(final int maxThreadCount) {
            // createMappers sizes its mapper array from this value, so zero or less would leave no
            // mapper at all.
            if (maxThreadCount < 1) {
                throw new IllegalArgumentException("Required thread count must be at least 1.");
            }
            this.maxThreadCount = maxThreadCount;
            return this;
        }
    }

    /**
     * AutoMapper processes a stream of molecules, filters the objects that
     * instances of RxnMolecule with the getReaction method, and maps them.
     * Other kind of molecules passed through.
     */
    private static final class MapperWorker extends Worker<Molecule, Molecule> {

        final Mapper<RxnMolecule> mapper;

        MapperWorker(Mapper<RxnMolecule> mapper) {
            this.mapper = mapper;
        }

        @Override
        public Molecule process(Molecule mol) {
            // getReaction returns null for molecules that are not reactions, and those pass
            // through untouched. The same object is returned because mapping happens in place.
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            if (rxn != null) {
                mapper.map(rxn);
            }
            return mol;
        }
    }

    /**
     * Each instance owns one FusedMapper, and every instance method delegates to it. The static
     * methods build their own mappers instead.
     */
    private final FusedMapper fusedMapper = new FusedMapper();

    /**
     * Maps the reactions of the passed collection.
     *
     * @param reactions a collection of molecules. Found reactions in the collection will be mapped.
     *                  The molecules without a reaction in the collection are left untouched.
     */
    public static void mapReaction(Collection<Molecule> reactions) {
        mapReaction(reactions, new Options());
    }

    /**
     * A single reaction gains nothing from extra workers. This changes the caller's Options
     * object, so the cap of 1 stays on it after the call.
     */
    public static void mapReaction(Collection<Molecule> reactions, Options options) {
        if (reactions.size() == 1) {
            options.setMaxThreadCount(1);
        }
        mapReaction(reactions, createMappers(options));
    }

    /**
     * Draining the iterator pushes every element through a worker. The returned values are dropped
     * because the molecules are mapped in place.
     */
    public static void mapReaction(Collection<Molecule> reactions, Mapper<RxnMolecule>... mappers) {
        Iterator<Molecule> processor = iterator(reactions.iterator(), mappers);
        while (processor.hasNext()) {
            processor.next();
        }
    }

    public static void mapReaction(Molecule... reactions) {
        mapReaction(Arrays.asList(reactions));
    }

    public static void mapReaction(Options options, Molecule... reactions) {
        mapReaction(Arrays.asList(reactions), options);
    }

    public static void mapReaction(Mapper<RxnMolecule>[] mappers, Molecule... reactions) {
        mapReaction(Arrays.asList(reactions), mappers);
    }

    public static void mapReaction(MolImporter sdfimp, MolExporter sdfexp) throws MolExportException, IOException {
        mapReaction(sdfimp, sdfexp, new Options());
    }

    public static void mapReaction(MolImporter sdfimp, MolExporter sdfexp, Options options) throws MolExportException, IOException {
        mapReaction(sdfimp, sdfexp, createMappers(options));
    }

    /**
     * The cast to Processor holds because iterator() always builds one. On an IOException or
     * RuntimeException the processor is cancelled before the exception is rethrown.
     */
    public static void mapReaction(MolImporter sdfimp, MolExporter sdfexp, Mapper<RxnMolecule>... mappers) throws MolExportException, IOException {
        Iterator<Molecule> processor = iterator(sdfimp.iterator(), mappers);
        try {
            while (processor.hasNext()) {
                Molecule mol = processor.next();
                sdfexp.write(mol);
            }
        } catch (IOException ex) {
            ((Processor) processor).close();
            throw ex;
        } catch (RuntimeException ex) {
            ((Processor) processor).close();
            throw ex;
        }
    }

    /**
     * Sets every atom map to 0. Elsewhere only maps above 0 count as mapped.
     */
    public static void unmap(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setAtomMap(0);
        }
    }

    public static Iterator<Molecule> iterator(Iterator<Molecule> iterator) {
        return iterator(iterator, new Options());
    }

    public static Iterator<Molecule> iterator(Iterator<Molecule> iterator, Options options) {
        return iterator(iterator, createMappers(options));
    }

    public static Iterator<Molecule> iterator(Iterator<Molecule> iterator, Mapper<RxnMolecule>... mappers) {
        // One worker is made per mapper, so the number of mappers passed sets the parallelism.
        return Processor.of(iterator, getCacheSize(), Arrays.asList(createWorkers(mappers)));
    }

    private static Mapper<RxnMolecule>[] createMappers(Options options) {
        // The count is min(maxThreadCount, processors), for example a cap of 4 on 16 processors
        // gives 4. A raw array is used because a generic array cannot be created.
        Mapper[] mappers = new Mapper[Math.min(options.getMaxThreadCount(), Runtime.getRuntime().availableProcessors())];
        for (int i = 0; i < mappers.length; i++) {
            mappers[i] = new FusedMapper();
            mappers[i].setMappingStyle(options.getMappingStyle());
            mappers[i].setKeepMapping(options.isKeepMapping());
            mappers[i].setMarkBonds(options.isMarkBonds());
        }
        return mappers;
    }

    private static MapperWorker[] createWorkers(Mapper<RxnMolecule>... mappers) {
        MapperWorker[] workers = new MapperWorker[mappers.length];
        for (int i = 0; i < mappers.length; ++i) {
            workers[i] = new MapperWorker(mappers[i]);
        }
        return workers;
    }

    /**
     * An unset or non-numeric property gives 1000, and so do values below 1. For example "500"
     * gives 500, while "0" or "abc" gives 1000.
     */
    private static int getCacheSize() {

        int size = DEFAULT_CACHE_SIZE;

        if (System.getProperty(DEFAULT_CACHE_SIZE_PROPERTY) != null) {
            try {
                size = Integer.parseInt(System.getProperty(AutoMapper.DEFAULT_CACHE_SIZE_PROPERTY));
                if (size < 1) {
                    // set default
                    size = DEFAULT_CACHE_SIZE;
                }
            } catch (NumberFormatException e) {
                // set default
                size = DEFAULT_CACHE_SIZE;
            }
        }

        return size;
    }


    @Override
    public boolean map(RxnMolecule rxnMol) {
        return fusedMapper.map(rxnMol);
    }

    @Override
    public void setMappingStyle(MappingStyle mappingStyle) {
        fusedMapper.setMappingStyle(mappingStyle);
    }

    public Mapper.MappingStyle getMappingStyle() {
        return fusedMapper.getMappingStyle();
    }

    @Override
    public void setMarkBonds(boolean markBonds) {
        fusedMapper.setMarkBonds(markBonds);
    }

    public boolean isMarkBonds() {
        return fusedMapper.isMarkBonds();
    }

    @Override
    public void setKeepMapping(boolean keepMapping) {
        fusedMapper.setKeepMapping(keepMapping);
    }

    public boolean isKeepMapping() {
        return fusedMapper.isKeepMapping();
    }
}
