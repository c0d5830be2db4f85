package com.ixsadex.connectors.anda.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseConfig;

/**
 * Base class for configs of connectors that extract documents from a file system.
 */
public abstract class AndaFsConfig extends BaseConfig {

    @JsonProperty("properties")
    @Annotations.SchemaProperty(
            title = "Properties",
            description = "Datasource configuration properties"
    )
    private AndaFsProps properties;

    @Override
    public AndaFsProps getProperties() {
        return properties;
    }
}
