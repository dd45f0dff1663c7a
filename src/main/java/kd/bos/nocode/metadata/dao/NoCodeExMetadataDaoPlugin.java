package kd.bos.nocode.metadata.dao;

/**
 * The metadata-DAO plugin the platform uses for no-code models (model type "NoCodeModel"). The
 * stand-in's metadata store calls no plugin, so it has no hooks to fill.
 */
public class NoCodeExMetadataDaoPlugin {
}
