/*
 * Base class for Anda types that fetch through a file system, with the fetcher fixed to FSFetcher.
 * Subclasses supply the FS class and, optionally, FS-specific property names. getFetcherProperties
 * prefixes each FS property with "fs." and appends four fixed names. getFetcherStaticProperties
 * publishes the FS class name under "fs.class". Both methods call ensureNonNullReturnValues first,
 * so a null FS class or null property array fails with a RuntimeException.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.Collections;
import java.util.Map;

public abstract class FSAndaType extends AndaType {

    protected FSAndaType(String category, String subCategory, String subCategoryTitle) {
        super(category, subCategory, subCategoryTitle);
    }

    /**
     * Returns the file system implementation class.
     * @return File system implementation class
     */
    public abstract Class<? extends FS> getFSClass();

    /**
     * Returns an array of property strings that are specific to this file system implementation.
     * @return Array of property strings specific to this file system implementation
     */
    @Override
    public String[] getFSProperties() {
        // An empty array passes the null check and leaves only the four fixed fetcher properties.
        return new String[0]; // default
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return FSFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        ensureNonNullReturnValues();

        String[] fsProps = getFSProperties();
        // The array holds the FS properties plus the four fixed names; for example, {"a","b"}
        // becomes
        // {"fs.a","fs.b","maxSizeBytes","minSizeBytes","addFileMetadata","index_items_discarded"}.
        String[] fetcherProps = new String[fsProps.length + 4];
        int i;

        for (i = 0; i < fsProps.length; i++) {
            fetcherProps[i] = "fs." + fsProps[i];
        }

        // i continues from where the loop stopped, so the fixed names follow the prefixed ones.
        fetcherProps[i++] = "maxSizeBytes";
        fetcherProps[i++] = "minSizeBytes";
        fetcherProps[i++] = "addFileMetadata";
        fetcherProps[i++] = "index_items_discarded";

        return fetcherProps;
    }

    @Override
    public final Map<String, Object> getFetcherStaticProperties() {
        ensureNonNullReturnValues();
        // Declared final, so every subclass reports its FS class through this single-entry map.
        return Collections.singletonMap("fs.class", getFSClass().getName());
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        // The first four names repeat the fixed fetcher properties.
        return new String[] {"maxSizeBytes",
                "minSizeBytes",
                "addFileMetadata",
                "index_items_discarded",
                "restrictToTree",
                "depth",
                "maxItems",
                "includeExtensions",
                "includeRegexes",
                "excludeExtensions",
                "excludeRegexes",
                "delete",
                "deleteErrorsAfter"
        };
    }

    /**
     * getFetcherProperties calls getFSProperties twice: once here, then again to read the array.
     */
    private void ensureNonNullReturnValues()
    {
        if (null == getFSClass())
        {
            throw new RuntimeException("Null FS class");
        }
        if (null == getFSProperties())
        {
            throw new RuntimeException("Null FS properties");
        }
    }

}
