package crawler.common;

import java.util.List;
import java.util.Map;

/**
 * FetchItem implementation for an item embedded in an {@link crawler.common.EmbeddedContentContainer}
 */
public class EmbeddedFetchItem extends FetchItem
{
    private final boolean isIntegerID;

    /**
     * Create new {@link crawler.common.EmbeddedFetchItem} from {@link crawler.common.EmbeddedContentContainer}
     * @param container
     * @param ec
     * @param fetchedDate
     */
    public EmbeddedFetchItem(final EmbeddedContentContainer container, final EmbeddedContent ec, final long fetchedDate)
    {
        super(new CrawlItem(ec.getID(), container.getContainerParentID()));
        setFetchedID(getID());
        setDepth(container.getContainerDepth());
        setLastModified(container.getContainerLastModified());
        setFetchedDate(fetchedDate);
        /* In case embedded item doesn't have its own ID, set URL ID as its ID */
        if (!ec.hasField("id"))
            ec.setString("id", getID());
        ec.setString("parent", getParentID());
        ec.setLong("lastModified", getLastModified());
        ec.setLong("fetchedDate", getFetchedDate());
        /* Since Container child's are a part of the container, they should inherit all the Container's pipeline fields */
        if (container.hasContainerMetadata())
            for (final Map.Entry<String, Object> e : container.getContainerMetadata().entrySet())
            {
                final String key = e.getKey();
                final Object value = e.getValue();
                if (value instanceof List<?>)
                    ec.set(key, (List)value);
                else
                    ec.set(key, value);
            }
        isIntegerID = ec.isIntegerID();
        setContent(ec.toContent());
    }
    
    public boolean isIntegerID()
    {
        return isIntegerID;
    }
}
