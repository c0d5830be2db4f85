/*
 * Declares the document-limit settings shared by filesystem connectors as Jackson-bound fields
 * whose keys all carry the "f." prefix from AndaCommonProps. The class-level group collects the
 * four keys under the "Limit Documents" label, and each entry must equal a field's @JsonProperty
 * key exactly. The two size fields declare their schema inline, while the two Boolean fields refer
 * to AndaCommonProps through @SchemaPropertyRef.
 */
package com.ixsadex.connectors.anda.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Base props for connectors that extract documents from a file system.
 */
@Annotations.SchemaPropertyGroups(
        @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {
                AndaCommonProps.FETCHER_PREFIX + AndaFsProps.MAX_SIZE_BYTES_PROP,
                AndaCommonProps.FETCHER_PREFIX + AndaFsProps.MIN_SIZE_BYTES_PROP,
                AndaCommonProps.FETCHER_PREFIX + AndaCommonProps.ADD_FILE_METADATA_PROP,
                AndaCommonProps.FETCHER_PREFIX + AndaCommonProps.INDEX_DISCARDED_ITEMS_PROP
        })
)
public abstract class AndaFsProps extends AndaBaseProps {

    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
    public static final String MAX_SIZE_BYTES_DESC =
            "Maximum size (in bytes) of documents to fetch or -1 for unlimited file size.";
    public static final String MAX_SIZE_BYTES_TITLE = "Maximum file size (bytes)";
    // 4194304 is 4 × 1024 × 1024 bytes, i.e. 4 MiB; per the description, -1 means no size limit.
    public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";

    public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";
    public static final String MIN_SIZE_BYTES_DESC = "Minimum size, in bytes, of documents to fetch.";
    public static final String MIN_SIZE_BYTES_TITLE = "Minimum file size (bytes)";
    public static final String MIN_SIZE_BYTES_DEFAULT = "0";

    // A boxed Integer, so when the key is absent from the JSON Jackson leaves the field null
    // rather than 0. The default exists only in the schema annotation.
    @JsonProperty(AndaCommonProps.FETCHER_PREFIX + MAX_SIZE_BYTES_PROP)
    @Annotations.SchemaProperty(
            title = MAX_SIZE_BYTES_TITLE,
            description = MAX_SIZE_BYTES_DESC,
            name = AndaCommonProps.FETCHER_PREFIX + MAX_SIZE_BYTES_PROP,
            defaultValue = MAX_SIZE_BYTES_DEFAULT
    )
    private Integer maxSizeBytes;

    @JsonProperty(AndaCommonProps.FETCHER_PREFIX + MIN_SIZE_BYTES_PROP)
    @Annotations.SchemaProperty(
            title = MIN_SIZE_BYTES_TITLE,
            description = MIN_SIZE_BYTES_DESC,
            name = AndaCommonProps.FETCHER_PREFIX + MIN_SIZE_BYTES_PROP,
            defaultValue = MIN_SIZE_BYTES_DEFAULT
    )
    private Integer minSizeBytes;

    // The key resolves to "f.addFileMetadata", the same name AndaCommonProps.getAddFileMetadata
    // builds, which is also listed in the group above.
    @JsonProperty(AndaCommonProps.FETCHER_PREFIX + AndaCommonProps.ADD_FILE_METADATA_PROP)
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean addFileMetadata;

    @JsonProperty(AndaCommonProps.FETCHER_PREFIX + AndaCommonProps.INDEX_DISCARDED_ITEMS_PROP)
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean indexDiscardedItems;
}
