/*
 * Declares the configuration keys, titles, descriptions and defaults shared by Anda connectors,
 * and static getters that turn each set into an Annotations.SchemaProperty through
 * Annotations.newSchemaProperty. Each getter takes a name constant and its title, description and
 * default constants, so a constant and the getter that reads it must change together. Two names,
 * those of getAddFileMetadata and getIndexDiscardedItems, carry FETCHER_PREFIX. AndaFsProps uses
 * those same prefixed strings as @JsonProperty keys and points @SchemaPropertyRef at this class.
 * Defaults are passed as strings, even for boolean and numeric settings. Trailing string arguments
 * such as "advanced", "hidden" or "code" are tags, and most getters pass false as the sixth
 * argument.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.supplier.FieldMappingsAndaDefaultSupplier;

/**
 * Additional properties that are common to all Anda connector types.
 */
public class AndaCommonProps extends Annotations.SchemaPropertyRefFactory {

    /**
     * Prepended to a property name to form the fetcher-scoped key, e.g. "f." + "addFileMetadata"
     * gives "f.addFileMetadata". It is applied in getAddFileMetadata and getIndexDiscardedItems
     * and in every key of AndaFsProps, but not in the other getters here.
     */
    public static final String FETCHER_PREFIX = "f.";
    /**
     * FS_PREFIX ends with a dot so it can be chained into longer key prefixes, while FS_PROP is
     * the bare name without the dot.
     */
    public static final String FS_PREFIX = "fs.";
    public static final String FS_PROP = "fs";

    /**
     * Concatenates to "f.fs.", a two-level prefix that nests filesystem settings under the fetcher
     * prefix.
     */
    public static final String FETCHER_FS_PREFIX = FETCHER_PREFIX + FS_PREFIX;

    /**
     * Only the key is declared here; its title and description are TITLE_FOR_CRAWL_DATABASE_TYPE
     * and DESC_FOR_CRAWLDB_TYPE_PROP further down.
     */
    public static final String CRAWLDB_TYPE_PROP = "crawlDBType";

    public static final String COMMIT_AFTER_ITEMS_PROP = "commitAfterItems";
    public static final String COMMIT_AFTER_ITEMS_TITLE = "Commit After This Many Items";
    public static final String COMMIT_AFTER_ITEMS_DESCRIPTION = "Commit the crawlDB" +
            " to disk after this many items have been received. A smaller number here" +
            " will result in a slower crawl because of commits to disk being more frequent;" +
            " conversely, a larger number here will cause a resumed job after a crash to need to recrawl" +
            " more records.";

    /**
     * Held as the string "10000" rather than an int, matching how every default in this class is
     * written.
     */
    public static final String COMMIT_AFTER_ITEMS_DEFAULT = "10000";

    /**
     * Per its description, the target collection is named 'crawldb_' followed by the datasource
     * ID, so a datasource with ID ds1 would index into 'crawldb_ds1'.
     */
    public static final String INDEX_CRAWLDB_TO_SOLR_PROP = "indexCrawlDBToSolr";

    public static final String GLOBAL_DEDUPE_GROUP = "Dedupe";

    public static final String GLOBAL_RECRAWL_RULES_GROUP = "Recrawl Rules";

    public static final String TITLE_FOR_INDEX_CRAWLDB_TO_SOLR_PROP
            = "Index crawl database to Solr";
    public static final String DESC_FOR_INDEX_CRAWLDB_TO_SOLR_PROP
            = "EXPERIMENTAL: Set to true to index the crawl-database into a" +
            " 'crawldb_<datasource-ID>' collection in Solr.";

    public static final String TITLE_FOR_CRAWL_DATABASE_TYPE
            = "Crawl database type";
    public static final String DESC_FOR_CRAWLDB_TYPE_PROP
            = "The type of crawl database to use, in-memory or on-disk.";

    public static final String ADD_FILE_METADATA_PROP = "addFileMetadata";
    public static final String ADD_FILE_METADATA_DESC = "Set to true to add" +
            " information about documents found in the filesystem to the" +
            " document, such as document owner, group, or ACL permissions.";
    public static final String ADD_FILE_METADATA_TITLE = "Add file metadata";
    public static Annotations.SchemaProperty getAddFileMetadata() {
        return Annotations.newSchemaProperty(FETCHER_PREFIX + ADD_FILE_METADATA_PROP,
                ADD_FILE_METADATA_TITLE,
                ADD_FILE_METADATA_DESC,
                "true",
                null, false);
    }

    public static final String TITLE_FOR_FETCH_DELAY_PER_HOST =
            "Fetch delay per host";
    public static final String DESC_FOR_FETCH_DELAY_PER_HOST =
            "If true, the 'Fetch delay (ms)' property will be applied for each host.";
    public static final String DEF_FOR_FETCH_DELAY_PER_HOST = "false";
    public static final String FETCH_DELAY_MS_PER_HOST_PROP = "fetchDelayMSPerHost";
    /**
     * Unlike getAddFileMetadata, the name is used without FETCHER_PREFIX. The "advanced" tag
     * follows the false flag, and the default comes from DEF_FOR_FETCH_DELAY_PER_HOST as the
     * string "false".
     */
    public static Annotations.SchemaProperty getFetchDelayMSPerHost() {
        return Annotations.newSchemaProperty(FETCH_DELAY_MS_PER_HOST_PROP,
                TITLE_FOR_FETCH_DELAY_PER_HOST,
                DESC_FOR_FETCH_DELAY_PER_HOST,
                DEF_FOR_FETCH_DELAY_PER_HOST,
                null, false, "advanced");
    }

    public static final String TITLE_FOR_ALIAS_EXP = "Alias expiration";
    public static final String DESC_FOR_ALIAS_EXP =
            "The number of crawls after which an alias will expire. The default is 1" +
                    " crawl.";
    /**
     * The default counts crawls, not time; "1" means, per the description, an alias expires after
     * one crawl.
     */
    public static final String DEF_FOR_ALIAS_EXP = "1";
    public static final String ALIAS_EXPIRATION_PROP = "aliasExpiration";
    public static Annotations.SchemaProperty getAliasExpiration() {
        return Annotations.newSchemaProperty(ALIAS_EXPIRATION_PROP,
                TITLE_FOR_ALIAS_EXP,
                DESC_FOR_ALIAS_EXP,
                DEF_FOR_ALIAS_EXP,
                null, false, "advanced");
    }

    public static final String TITLE_FOR_INC_EXT = "Included file extensions";
    public static final String DESC_FOR_INC_EXT =
            "File extensions to be fetched. This will limit this datasource to"
                    + " only these file extensions.";
    public static final String INCLUDE_EXTENSIONS_PROP = "includeExtensions";
    public static Annotations.SchemaProperty getIncludeExtensions() {
        // Passes an empty string as the default and no tags. The same shape repeats in
        // getIncludeRegexes, getExcludeExtensions, getExcludeRegexes and
        // getRestrictToTreeIgnoredHostPrefixes.
        return Annotations.newSchemaProperty(INCLUDE_EXTENSIONS_PROP,
                TITLE_FOR_INC_EXT, DESC_FOR_INC_EXT,
                "", null, false);
    }

    public static final String TITLE_FOR_INC_REGEX = "Inclusive regexes";
    public static final String DESC_FOR_INC_REGEX =
            "Regular expressions for URI patterns to include. This will limit this"
                    + " datasource to only URIs that match the regular expression.";
    public static final String INCLUDE_REGEXES_PROP = "includeRegexes";
    public static Annotations.SchemaProperty getIncludeRegexes() {
        // Holds regular expressions that URIs must match to be kept, the counterpart of
        // EXCLUDE_REGEXES_PROP below.
        return Annotations.newSchemaProperty(INCLUDE_REGEXES_PROP,
                TITLE_FOR_INC_REGEX, DESC_FOR_INC_REGEX,
                "", null, false);
    }

    public static final String TITLE_FOR_EXC_EXT = "Excluded file extensions";
    public static final String DESC_FOR_EXC_EXT =
            "File extensions that should not to be fetched. This will limit this"
                    + " datasource to all extensions except this list.";
    public static final String EXCLUDE_EXTENSIONS_PROP = "excludeExtensions";
    public static Annotations.SchemaProperty getExcludeExtensions() {
        // Per its description, the excluded-extension list keeps every extension except those
        // listed, the inverse of getIncludeExtensions.
        return Annotations.newSchemaProperty(EXCLUDE_EXTENSIONS_PROP,
                TITLE_FOR_EXC_EXT, DESC_FOR_EXC_EXT,
                "", null, false);
    }

    public static final String TITLE_FOR_EXC_REGEX = "Exclusive regexes";
    public static final String DESC_FOR_EXC_REGEX =
            "Regular expressions for URI patterns to exclude. This will limit this"
                    + " datasource to only URIs that do not match the regular expression.";
    public static final String EXCLUDE_REGEXES_PROP = "excludeRegexes";
    public static Annotations.SchemaProperty getExcludeRegexes() {
        return Annotations.newSchemaProperty(EXCLUDE_REGEXES_PROP,
                TITLE_FOR_EXC_REGEX, DESC_FOR_EXC_REGEX,
                "", null, false);
    }

    public static final String TITLE_FOR_REWRITE_LINK_SCRIPT =
            "URI rewrite script";
    public static final String DESC_FOR_REWRITE_LINK_SCRIPT =
            "A Javascript function 'rewriteLink(link) { }' to modify links to" +
                    " documents before they are fetched.";
    public static final String REWRITE_LINK_SCRIPT_PROP = "rewriteLinkScript";
    public static Annotations.SchemaProperty getRewriteLinkScript() {
        // Takes three trailing tags, "advanced", "code" and "code/javascript". Per its
        // description, the value is a JavaScript function named rewriteLink that takes one link
        // argument.
        return Annotations.newSchemaProperty(REWRITE_LINK_SCRIPT_PROP,
                TITLE_FOR_REWRITE_LINK_SCRIPT,
                DESC_FOR_REWRITE_LINK_SCRIPT,
                "", null, false,
                "advanced", "code", "code/javascript");
    }

    public static final String TITLE_FOR_URI_SCHEMES =
            "Legal URI schemes";
    public static final String DESC_FOR_URI_SCHEMES =
            "Legal URI schemes; use '*' to allow all schemes";
    public static final String LEGAL_URI_SCHEMES_PROP = "legalURISchemes";
    public static Annotations.SchemaProperty getLegalURISchemes() {
        // Tagged both "advanced" and "hidden"; per the description, a value of '*' allows every
        // URI scheme.
        return Annotations.newSchemaProperty(LEGAL_URI_SCHEMES_PROP,
                TITLE_FOR_URI_SCHEMES,
                DESC_FOR_URI_SCHEMES,
                "", null, false,
                "advanced", "hidden");
    }

    public static final String TITLE_FOR_REEVALUATE_DB =
            "Reevaluate crawldb on start?";
    public static final String DESC_FOR_REEVALUATE_DB =
            "Reevaluate exisiting crawldb entries for legality on startup?";
    public static final String DEF_FOR_REEVALUATE_DB = "false";
    public static final String REEVALUATE_CRAWLDB_ON_START_PROP =
            "reevaluateCrawlDBOnStart";
    public static Annotations.SchemaProperty getReevaluateCrawlDBOnStart() {
        // Per its description, a true value makes existing crawldb entries be checked for legality
        // again at startup; the default is "false" and the property is tagged "advanced".
        return Annotations.newSchemaProperty(REEVALUATE_CRAWLDB_ON_START_PROP,
                TITLE_FOR_REEVALUATE_DB,
                DESC_FOR_REEVALUATE_DB,
                DEF_FOR_REEVALUATE_DB,
                null, false,
                "advanced");
    }

    public static final String TITLE_FOR_RETAIN_OUTLINKS =
            "Retain links in the crawldb";
    public static final String DESC_FOR_RETAIN_OUTLINKS =
            "Set to true for links found during fetching to be stored in the" +
                    " crawldb. This increases precision in certain recrawl scenarios," +
                    " but requires more memory and disk space.";
    public static final String DEF_FOR_RETAIN_OUTLINKS = "false";
    public static final String RETAIN_OUTLINKS_PROP = "retainOutlinks";
    public static Annotations.SchemaProperty getRetainOutlinks() {
        // Default "false"; per its description, turning it on stores found links in the crawldb at
        // the cost of more memory and disk.
        return Annotations.newSchemaProperty(RETAIN_OUTLINKS_PROP,
                TITLE_FOR_RETAIN_OUTLINKS,
                DESC_FOR_RETAIN_OUTLINKS,
                DEF_FOR_RETAIN_OUTLINKS,
                null, false,
                "advanced");
    }


    public static final String TITLE_FOR_ENABLE_SECURITY_TRIMING = "Enable Security Trimming";
    public static final String DEF_FOR_ENABLE_SECURITY_TRIMING = "__EMPTY__";


    /**
     * Uses a snake-case key, unlike the camelCase keys of most properties here; the batch,
     * sitemap, discarded-items and cache keys below follow the same style.
     */
    public static final String ENABLE_SECURITY_TRIMMING_PROP = "enable_security_trimming";
    /**
     * @return the SchemaProperty for "properties"
     */
    public static Annotations.SchemaProperty getProperties() {
        // The only getter here that passes true as the sixth argument; both the default and the
        // fifth argument are null.
        return Annotations.newSchemaProperty("properties",
                "Properties",
                "Datasource configuration properties",
                null, null, true);
    }

    public static Annotations.SchemaProperty getEnableSecurityTrimming() {
        // Passes only a name and a title. Description, default and the fifth argument are null,
        // the flag is false, and no tags follow.
        return Annotations.newSchemaProperty(ENABLE_SECURITY_TRIMMING_PROP,
                TITLE_FOR_ENABLE_SECURITY_TRIMING,
                null, null, null, false);
    }

    public static final String TITLE_FOR_RESTRICT_TO_TREE =
            "Restrict crawl to start-link tree";
    public static final String DESC_FOR_RESTRICT_TO_TREE =
            "If true, only documents found in a tree below the start links will be" +
                    " fetched. By default, this means limiting the crawl to the domain of" +
                    " the start links. For example, if the start link is 'http://host.com/US'" +
                    " then only links to the 'host.com' domain will be followed. Further" +
                    " options are available for modifying this behavior.";
    public static final String DEF_FOR_RESTRICT_TO_TREE = "true";

    public static final String RESTRICT_TO_TREE_PROP = "restrictToTree";
    public static Annotations.SchemaProperty getRestrictToTree() {
        // Default "true". The three restrict-to-tree getters after this one modify its behavior
        // and, per their descriptions, have effect only while it is enabled.
        return Annotations.newSchemaProperty(RESTRICT_TO_TREE_PROP,
                TITLE_FOR_RESTRICT_TO_TREE,
                DESC_FOR_RESTRICT_TO_TREE,
                DEF_FOR_RESTRICT_TO_TREE,
                null, false);
    }

    public static final String TITLE_FOR_RESTRICT_TO_TREE_HOST_PATHS =
            "Restrict crawl to start-link path";
    public static final String DESC_FOR_RESTRICT_TO_TREE_HOST_PATHS =
            "Modifies the behavior of 'Restrict crawl to start-link tree' to" +
                    " include the 'path' of the start link in the restriction logic." +
                    " For example, if the start link is 'http://host.com/US', this" +
                    " option will limit all followed URLs to ones starting with the" +
                    " '/US/' path. This option requires 'Restrict to" +
                    " start-link tree' to be enabled to have any effect.";
    public static final String DEF_FOR_RESTRICT_TO_TREE_HOST_PATHS = "false";

    public static final String RESTRICT_TO_TREE_USE_HOST_AND_PATH_PROP =
            "restrictToTreeUseHostAndPath";
    public static Annotations.SchemaProperty getRestrictToTreeUseHostAndPath() {
        return Annotations.newSchemaProperty(RESTRICT_TO_TREE_USE_HOST_AND_PATH_PROP,
                TITLE_FOR_RESTRICT_TO_TREE_HOST_PATHS,
                DESC_FOR_RESTRICT_TO_TREE_HOST_PATHS,
                DEF_FOR_RESTRICT_TO_TREE_HOST_PATHS,
                null, false);
    }

    public static final String TITLE_FOR_RESTRICT_TO_TREE_HOST_PREFIXES =
            "Restrict crawl host prefix exemptions";
    public static final String DESC_FOR_RESTRICT_TO_TREE_HOST_PREFIXES =
            "Modifies the behavior of 'Restrict crawl to start-link tree' to" +
                    " ignore the configured list of prefixes when restricting the" +
                    " crawl. Commonly, 'www.' is ignored so links with the same domain" +
                    " are allowed, whether of the form 'http://host.com' or" +
                    " 'http://www.host.com'. This option requires 'Restrict to" +
                    " start-link tree' to be enabled to have any effect.";

    public static final String RESTRICT_TO_TREE_IGNORED_HOST_PREFIXES_PROP =
            "restrictToTreeIgnoredHostPrefixes";
    public static Annotations.SchemaProperty getRestrictToTreeIgnoredHostPrefixes() {
        return Annotations.newSchemaProperty(RESTRICT_TO_TREE_IGNORED_HOST_PREFIXES_PROP,
                TITLE_FOR_RESTRICT_TO_TREE_HOST_PREFIXES,
                DESC_FOR_RESTRICT_TO_TREE_HOST_PREFIXES,
                "", null, false);
    }

    public static final String TITLE_FOR_RESTRICT_TO_TREE_SUB_DOMAINS =
            "Ignore sub-domains when restricting crawl";
    public static final String DESC_FOR_RESTRICT_TO_TREE_SUB_DOMAINS =
            "Modifies the behavior of 'Restrict crawl to start-link tree' so" +
                    " that a link to any sub-domain of the start links is allowed." +
                    " For example, if the start link is 'http://host.com', this option" +
                    " ensures that links to 'http://news.host.com' are also followed." +
                    " This option requires 'Restrict to start-link tree' to be enabled to" +
                    " have any effect.";
    public static final String DEF_FOR_RESTRICT_TO_TREE_SUB_DOMAINS = "false";

    public static final String RESTRICT_TO_TREE_ALLOW_SUBDOMAINS_PROP =
            "restrictToTreeAllowSubdomains";
    public static Annotations.SchemaProperty getRestrictToTreeAllowSubdomains() {
        return Annotations.newSchemaProperty(RESTRICT_TO_TREE_ALLOW_SUBDOMAINS_PROP,
                TITLE_FOR_RESTRICT_TO_TREE_SUB_DOMAINS,
                DESC_FOR_RESTRICT_TO_TREE_SUB_DOMAINS,
                DEF_FOR_RESTRICT_TO_TREE_SUB_DOMAINS,
                null, false);
    }

    public static final String TITLE_FOR_TRACK_EMB_IDS =
            "Track embedded IDs?";
    public static final String DESC_FOR_TRACK_EMB_IDS =
            "Track IDs produced by splitters to enable dedupe and deletion of" +
                    " embedded content?";
    public static final String DEF_FOR_TRACK_EMB_IDS = "true";
    public static final String TRACK_EMBEDDED_IDS_PROP = "trackEmbeddedIDs";
    public static Annotations.SchemaProperty getTrackEmbeddedIDs() {
        // Default "true"; per the description, tracked splitter IDs support dedupe and deletion of
        // embedded content.
        return Annotations.newSchemaProperty(TRACK_EMBEDDED_IDS_PROP,
                TITLE_FOR_TRACK_EMB_IDS,
                DESC_FOR_TRACK_EMB_IDS,
                DEF_FOR_TRACK_EMB_IDS,
                null, false,
                "advanced");
    }

    public static final String TITLE_FOR_DIAG_MODE = "Diagnostic mode";
    public static final String DESC_FOR_DIAG_MODE =
            "Enable to print more detailed information to the logs about each" +
                    " request.";
    public static final String DEF_FOR_DIAG_MODE = "false";
    public static final String DIAGNOSTIC_MODE_PROP = "diagnosticMode";
    public static Annotations.SchemaProperty getDiagnosticMode() {
        // Default "false"; per its description, enabling it adds per-request detail to the logs.
        return Annotations.newSchemaProperty(DIAGNOSTIC_MODE_PROP,
                TITLE_FOR_DIAG_MODE,
                DESC_FOR_DIAG_MODE,
                DEF_FOR_DIAG_MODE,
                null, false,
                "advanced");
    }

    public static final String TITLE_INCREMENTAL_CRAWLING_PROP = "Batch Incremental crawling";
    public static final String DESC_INCREMENTAL_CRAWLING_PROP = "Batch Incremental crawling";
    public static final String BATCH_INCREMENTAL_CRAWLING_PROP = "batch_incremental_crawling";
    public static Annotations.SchemaProperty getEnabledBatchIncrementalCrawling() {
        // Title and description constants hold the same string. The default "false" is written
        // inline rather than through a DEF_ constant.
        return Annotations.newSchemaProperty(BATCH_INCREMENTAL_CRAWLING_PROP,
                TITLE_INCREMENTAL_CRAWLING_PROP,
                DESC_INCREMENTAL_CRAWLING_PROP,
                "false",
                null, false,
                "advanced");
    }

    public static final String INCREMENTAL_SITEMAP_PROP_TITLE = "Process Sitemap URLs";
    public static final String INCREMENTAL_SITEMAP_PROP_DESC = "When enabled, only URLs found in the sitemap will be processed and crawled.";
    public static final String INCREMENTAL_SITEMAP_PROP = "sitemap_incremental_crawling";
    public static Annotations.SchemaProperty getEnabledSitemapIncrementalCrawling() {
        // Per its description, when true only URLs found in the sitemap are processed. Default
        // "false" is inline, and the property is tagged "advanced".
        return Annotations.newSchemaProperty(INCREMENTAL_SITEMAP_PROP,
                INCREMENTAL_SITEMAP_PROP_TITLE,
                INCREMENTAL_SITEMAP_PROP_DESC,
                "false",
                null, false,
                "advanced");
    }

    public static final String INDEX_DISCARDED_ITEMS_PROP_TITLE = "Index discarded document metadata";
    public static final String INDEX_DISCARDED_ITEMS_PROP_DESC = "Enable to index discarded document metadata";
    public static final String INDEX_DISCARDED_ITEMS_PROP = "index_items_discarded";
    public static final String INDEX_DISCARDED_ITEMS_PROP_DEFAULT = "false";
    public static Annotations.SchemaProperty getIndexDiscardedItems() {
        // Like getAddFileMetadata, the name carries FETCHER_PREFIX and resolves to
        // "f.index_items_discarded", the @JsonProperty key of AndaFsProps.indexDiscardedItems.
        return Annotations.newSchemaProperty(FETCHER_PREFIX + INDEX_DISCARDED_ITEMS_PROP,
                INDEX_DISCARDED_ITEMS_PROP_TITLE,
                INDEX_DISCARDED_ITEMS_PROP_DESC,
                INDEX_DISCARDED_ITEMS_PROP_DEFAULT,
                null, false);
    }

    /**
     * The expiration is in seconds per its description, so the default "7200" is 7200 / 3600 = 2
     * hours.
     */
    public static final String CACHE_EXPIRATION_TIME_PROP = "cache_expiration_time";
    public static final String CACHE_EXPIRATION_TIME_TITLE = "Security cache expiration time";
    public static final String CACHE_EXPIRATION_TIME_DESC = "Time in seconds before the security filter cache expires.";
    public static final String CACHE_EXPIRATION_TIME_DEFAULT = "7200";
    public static final String SECURITY_FILTER_CACHE_PROP = "security_filter_cache";
    public static final String SECURITY_FILTER_CACHE_TITLE = "Enable security filter cache";
    public static final String SECURITY_FILTER_CACHE_DESC = "Cache of document access control rules.";
    public static final String SECURITY_FILTER_CACHE_DEFAULT = "true";
    /**
     * Per its description, this controls whether the security filter cache is shared with other
     * nodes in the connectors cluster; default "true".
     */
    public static final String DISTRIBUTE_FILTER_CACHE_PROP = "distribute_filter_cache";
    public static final String DISTRIBUTE_FILTER_CACHE_TITLE = "Use distributed filter cache";
    public static final String DISTRIBUTE_FILTER_CACHE_DESC = "Whether or not to distribute what is in the security filter to other nodes in the connectors cluster. Uses apache ignite.";
    public static final String DISTRIBUTE_FILTER_CACHE_DEFAULT = "true";

    public static Annotations.SchemaProperty getInitialFieldMapping() {
        // Uses a longer newSchemaProperty call. The string default is null,
        // FieldMappingsAndaDefaultSupplier.class sits in the fifth slot where the other getters
        // pass null, and an extra null comes before the false flag and "advanced" tag. The name
        // "initial_mapping" is a literal, not a constant.
        return Annotations.newSchemaProperty("initial_mapping",
                "Initial field mapping", "Provides mapping of fields before documents are sent to an index pipeline.",
                null, FieldMappingsAndaDefaultSupplier.class, null, false, "advanced");
    }
}
