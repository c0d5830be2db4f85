package crawler.common;

import crawler.common.filesystem.FS;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Interface class for all file types that may contain embedded content (e.g. HTML, PDF, Office, Email, etc)
 * Once embedded content-processor has been done extracting embedded content from the container its iterator can return null or throw an Exception.
 * Therefore both hasNext() and next() throw Exception.
 */
public abstract class EmbeddedContentContainer implements Iterable<EmbeddedContent>
{
    private static final String SCREENSHOT_FIELD = "screenshot_bin";
    private static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
    
    private String containerOrigID, containerFetchedID, containerParentID;
    private int containerDepth;
    private long containerLastModified;
    private Map<String, Object> containerMetadata;

    /**
     * Original container ID
     * @return
     */
    public final String getContainerOrigID()
    {
        return containerOrigID;
    }

    /**
     * Fetched container ID
     * @return
     */
    public final String getContainerFetchedID()
    {
        return containerFetchedID;
    }

    /**
     * Parent container ID (consider the parent of this container!)
     * @return
     */
    public String getContainerParentID()
    {
        return containerParentID;
    }

    /**
     * Container depth
     * @return
     */
    public final int getContainerDepth()
    {
        return containerDepth;
    }

    /**
     * Container Last Modified date in ms
     * @return
     */
    public final long getContainerLastModified()
    {
        return containerLastModified;
    }

    /**
     * @return if has Container's metadata to generate fields of embedded children
     */
    public final boolean hasContainerMetadata()
    {
        return null != containerMetadata;
    }
    
    public final Map<String, Object> getContainerMetadata()
    {
        return containerMetadata;
    }
    
    /**
     * Collect Container's fields, that apply to embedded children.
     * Set Container's IDs, depth, Last Modified date & some metadata fields.
     * Should be invoked manually before iteration starts.
     * @param parent
     */
    public final void setContainerInfo(final FetchItem parent)
    {
        containerOrigID = parent.getID();
        containerFetchedID = parent.getFetchedID();
        containerParentID = null != parent.getParentID() ? parent.getParentID() : containerFetchedID;
        containerDepth = parent.getDepth();
        containerLastModified = parent.getLastModified();
        
        /* If Container has some metadata set its values (into Map) so can reuse later */
        if (parent.hasContent())
        {
            containerMetadata = new HashMap<>();
            for (final String key : FS.Metadata.Keys.ALL)
            {
                if (parent.getContent().hasField(key))
                {
                    final Content.Field<?> field = parent.getContent().getField(key);
                    switch (field.getValues().size())
                    {
                        case 1:
                            containerMetadata.put(key, field.getValues().get(0));
                            break;
                        default:
                            containerMetadata.put(key, field.getValues());
                    }
                }
            }
            /* CDR screenshot */
            if (parent.getContent().hasField(SCREENSHOT_FIELD))
                containerMetadata.put(SCREENSHOT_FIELD, parent.getContent().getFirstString(SCREENSHOT_FIELD));
            /* CDR response headers */
            if (parent.getContent().hasField(RESP_HEADERS_FIELD))
                containerMetadata.put(RESP_HEADERS_FIELD, parent.getContent().getStrings(RESP_HEADERS_FIELD));
        }
    }
    
    public void open() throws Exception {
        //do nothing
    }

    public void close() {
        //do nothing
    }
    
    /**
     * Iterator hasNext()
     * @return 
     * @throws java.lang.Exception 
     */
    public abstract boolean hasNext() throws Exception;
    
    /**
     * Peek to the next embedded item id
     * @return
     * @throws Exception
     */
    public abstract String peekNextID() throws Exception;
    
    /**
     * Iterator next()
     * @return 
     * @throws java.lang.Exception 
     */
    public abstract EmbeddedContent next() throws Exception;

    /**
     * @return InputStream for container - usually after iteration (e.g. origin is zip archive or PST)
     * @throws Exception
     */
    public InputStream getInputStream() throws Exception
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<EmbeddedContent> iterator()
    {
        return new Iterator<EmbeddedContent>(){

            @Override
            public boolean hasNext()
            {
                try
                {
                    return EmbeddedContentContainer.this.hasNext();
                }
                catch(Exception e)
                {
                    throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
                }
            }

            @Override
            public EmbeddedContent next()
            {
                try
                {
                    return EmbeddedContentContainer.this.next();
                }
                catch(Exception e)
                {
                    throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
                }
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }};
    }
    
    /**
     * Indicate that iteration of embedded items should be early terminated.
     * Containers that support early iteration termination should override {@link #stopped()}.
     * @return true if container was stopped, false otherwise.
     */
    public boolean stopped()
    {
        return false;
    }
}
