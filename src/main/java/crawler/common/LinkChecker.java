/*
 * Decides whether a crawl link is acceptable by running it through ordered regex filters:
 * exclude-extension, include-extension (on the last path segment only), exclude, include and tree.
 * Patterns are collected through the add methods and then turned into per-thread matcher sets by
 * compile(). Adding patterns after compile() throws, and checking links before it throws. When the
 * cache size is positive, verdicts are remembered in two LRU sets that isLegalLink consults before
 * matching. Static helpers build extension and tree patterns from file extensions and start URIs.
 */
package crawler.common;

import crawler.common.util.LRUSet;
import crawler.common.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>LinkChecker</code> validates an URI link using client specified whitelists and blacklists
 */
public class LinkChecker
{
    private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);
    
    /**
     * Set once by compile() and read without locking by isLegalLink through checkCompiled;
     * volatile makes that write visible to other threads.
     */
    private volatile boolean compiled;
    private final int linkCacheSize;
    private final boolean diagnosticMode;
    /**
     * Raw pattern strings; being HashSets, repeated patterns collapse into one entry.
     */
    private final Set<String> excludeRegexes, includeRegexes, excludeExtRegexes, includeExtRegexes, treeRegexes;
    /**
     * Stay null until compile() assigns them, so isLegalLink cannot run before compile().
     */
    private ThreadLocal<Set<Matcher>> excludeMatchers, includeMatchers, excludeExtMatchers, includeExtMatchers, treeMatchers;
    /**
     * Both stay null when the cache size is zero or negative, which is why every cache access is
     * null-checked.
     */
    private final LRUSet<String> illegalLinksCache, legalLinksCache;

    public LinkChecker()
    {
        // Default of 10000 cached verdicts per cache, with diagnostics off.
        this(10000, false);
    }
    
    public LinkChecker(final int linkCacheSize)
    {
        this(linkCacheSize, false);
    }
    
    /**
     * @param linkCacheSize maximum number of cached links for which the legality results are cached, use 0 for no caching
     * @param diagnosticMode emit explanation on why a link is illegal, do not use in production
     */
    public LinkChecker(final int linkCacheSize, final boolean diagnosticMode)
    {
        this.linkCacheSize = linkCacheSize;
        this.diagnosticMode = diagnosticMode;
        this.excludeExtRegexes = new HashSet<>();
        this.includeExtRegexes = new HashSet<>();
        this.excludeRegexes = new HashSet<>();
        this.includeRegexes = new HashSet<>();
        this.treeRegexes = new HashSet<>();
        // A non-positive size disables caching entirely rather than creating an empty LRU set.
        this.illegalLinksCache = this.linkCacheSize > 0 ? new LRUSet<String>(this.linkCacheSize) : null;
        this.legalLinksCache = this.linkCacheSize > 0 ? new LRUSet<String>(this.linkCacheSize) : null;
    }
    
    /* Must be called before compile! */
    public synchronized void addExcludeRegexes(final String... regexStrs)
    {
        // Throws IllegalStateException once compile() has run, so patterns can only be added to an
        // uncompiled checker.
        checkCompiled(false);
        Collections.addAll(excludeRegexes, regexStrs);
    }
    
    /* Must be called before compile! */
    public synchronized void addIncludeRegexes(final String... regexStrs)
    {
        checkCompiled(false);
        Collections.addAll(includeRegexes, regexStrs);
    }
    
    /* Must be called before compile! */
    public synchronized void addExcludeExtRegexes(final String... regexStrs)
    {
        checkCompiled(false);
        Collections.addAll(excludeExtRegexes, regexStrs);
    }
    
    /* Must be called before compile! */
    public synchronized void addIncludeExtRegexes(final String... regexStrs)
    {
        checkCompiled(false);
        Collections.addAll(includeExtRegexes, regexStrs);
    }
    
    /* Must be called before compile! */
    public synchronized void addTreeRegexes(final String... regexStrs)
    {
        checkCompiled(false);
        Collections.addAll(treeRegexes, regexStrs);
    }
    
    /**
     * Returns the backing set itself, not a copy.
     */
    public Set<String> getExcludeRegexes()
    {
        return excludeRegexes;
    }
    
    public Set<String> getIncludeRegexes()
    {
        return includeRegexes;
    }
    
    public Set<String> getExcludeExtRegexes()
    {
        return excludeExtRegexes;
    }
    
    public Set<String> getIncludeExtRegexes()
    {
        return includeExtRegexes;
    }
    
    public Set<String> getTreeRegexes()
    {
        return treeRegexes;
    }
    
    /* Must be called before isLegalLink()! */
    public synchronized void compile()
    {
        // compile() is one-shot: a second call throws, because compiled is already true.
        checkCompiled(false);
        excludeMatchers = Utils.makeThreadLocalMatchers(excludeRegexes);
        includeMatchers = Utils.makeThreadLocalMatchers(includeRegexes);
        // Extension and tree patterns ignore case, while plain include and exclude patterns are
        // case-sensitive.
        excludeExtMatchers = Utils.makeThreadLocalMatchers(excludeExtRegexes, Pattern.CASE_INSENSITIVE);
        includeExtMatchers = Utils.makeThreadLocalMatchers(includeExtRegexes, Pattern.CASE_INSENSITIVE);
        treeMatchers = Utils.makeThreadLocalMatchers(treeRegexes, Pattern.CASE_INSENSITIVE);
        compiled = true;
    }
    
    /**
     * The first stage that rejects the link decides the result and caches it as illegal; only a
     * link that passes every stage is cached as legal.
     */
    public boolean isLegalLink(final String link)
    {
        /* Dump links are always legal */
        if (StringUtils.startsWith(link, "_lw_dump_"))
            return true;
        // Placed after the dump-prefix test, so dump links are accepted even on an uncompiled
        // checker.
        checkCompiled(true);
        if (null != illegalLinksCache && illegalLinksCache.contains(link))
            return false;
        if (null != legalLinksCache && legalLinksCache.contains(link))
            return true;
        // Exclude-extension patterns must match the whole link, unlike include-extension patterns,
        // which see only its last segment.
        for (final Matcher excludeExtMatcher : excludeExtMatchers.get())
            if (excludeExtMatcher.reset(link).matches())
            {
                if (null != illegalLinksCache)
                    illegalLinksCache.add(link);
                if (diagnosticMode)
                    LOG.info("Link matches exclude-extension pattern: '{}'", link);
                return false;
            }
        if (!checkLinkInclusion(getEndOfLink(link), includeExtMatchers.get()))
        {
            if (null != illegalLinksCache)
                illegalLinksCache.add(link);
            if (diagnosticMode)
                LOG.info("Link does not match any include-extension pattern: '{}'", link);
            return false;
        }
        for (final Matcher excludeMatcher : excludeMatchers.get())
            if (excludeMatcher.reset(link).matches())
            {
                if (null != illegalLinksCache)
                    illegalLinksCache.add(link);
                if (diagnosticMode)
                    LOG.info("Link matches exclude pattern: '{}'", link);
                return false;
            }
        if (!checkLinkInclusion(link, includeMatchers.get()))
        {
            if (null != illegalLinksCache)
                illegalLinksCache.add(link);
            if (diagnosticMode)
                LOG.info("Link does not match any include pattern: '{}'", link);
            return false;
        }
        // An empty tree pattern set accepts every link, so tree restriction only applies when tree
        // patterns were added.
        if (!checkLinkInclusion(link, treeMatchers.get()))
        {
            if (null != illegalLinksCache)
                illegalLinksCache.add(link);
            if (diagnosticMode)
                LOG.info("Link is outside of the tree: '{}'", link);
            return false;
        }
        if (null != legalLinksCache)
            legalLinksCache.add(link);
        return true;
    }
    
    public void clearCaches()
    {
        if (null != legalLinksCache)
            legalLinksCache.clear();
        if (null != illegalLinksCache)
            illegalLinksCache.clear();
    }
    
    @Override
    public String toString()
    {
        // Sets are listed in HashSet iteration order; diagnosticMode is not included.
        final StringBuilder str = new StringBuilder();
        str.append("linkCacheSize: ").append(linkCacheSize).append(Utils.NEWLINE);
        str.append("excludeExtRegexes:").append(Utils.NEWLINE);
        for (final String excludeExtRegex : excludeExtRegexes)
            str.append("\t").append("\"").append(excludeExtRegex).append("\"").append(Utils.NEWLINE);
        str.append("includeExtRegexes:").append(Utils.NEWLINE);
        for (final String includeExtRegex : includeExtRegexes)
            str.append("\t").append("\"").append(includeExtRegex).append("\"").append(Utils.NEWLINE);
        str.append("excludeRegexes:").append(Utils.NEWLINE);
        for (final String excludeRegex : excludeRegexes)
            str.append("\t").append("\"").append(excludeRegex).append("\"").append(Utils.NEWLINE);
        str.append("includeRegexes:").append(Utils.NEWLINE);
        for (final String includeRegex : includeRegexes)
            str.append("\t").append("\"").append(includeRegex).append("\"").append(Utils.NEWLINE);
        str.append("treeRegexes:").append(Utils.NEWLINE);
        for (final String treeRegex : treeRegexes)
            str.append("\t").append("\"").append(treeRegex).append("\"").append(Utils.NEWLINE);
        return str.toString();
    }
    
    /**
     * Uses no instance state. For ext "pdf" with inclusive false the pattern is .*\Q.pdf\E$. With
     * inclusive true and ext "html", it becomes .*\Q.html\E$|.*\.+[^\.]{6}[^\.]*$|[^\.]*$, so
     * against a last segment /a.html the first branch matches, /x.longsuffix matches the second
     * (10 chars after the dot, at least 6), /page matches the third (no dot), and /a.pdf matches
     * none.
     */
    public String[] makeExtRegexes(final String[] extensions, final boolean inclusive)
    {
        final String[] extRegexes = new String[extensions.length];
        for (int i = 0; i < extRegexes.length; i++)
        {
            final String ext = extensions[i];
            extRegexes[i] = inclusive ? ".*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$|.*\\.+[^\\.]{" + Math.max(6, ext.length()) + "}[^\\.]*$|[^\\.]*$" : ".*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$";
        }
        return extRegexes;
    }
    
    /**
     * Make tree regexes from start URIs
     * @param startLinks
     * @param legalURISchemes - optional, use ["*"] for all URI schemes
     * @param ignoredHostPrefixes - optional, check hostnames for prefixes
     * @param allowSubdomains
     * @param useHostAndPath
     * @return
     * @throws java.net.URISyntaxException
     */
    public static String[] makeTreeRegexes(final String[] startLinks, final String[] legalURISchemes, final String[] ignoredHostPrefixes, final boolean allowSubdomains, final boolean useHostAndPath) throws URISyntaxException
    {
        // A set, so start links yielding the same pattern are emitted once.
        final Set<String> treeRegexes = new HashSet<>();
        for (final String startLink : startLinks)
        {
            // A start link that still fails URI parsing after encoding makes the whole call throw
            // URISyntaxException.
            final URI uri = new URI(Utils.encodeURL(startLink));
            final String schemes = makeTreeRegexSchemes(legalURISchemes), host = makeTreeRegexHost(uri.getHost(), ignoredHostPrefixes, allowSubdomains);
            final int port = uri.getPort();
            final String path = null == uri.getPath() ? "" : Pattern.quote(uri.getPath());
            final String treeRegex = schemes + (null == host ? path : host + ((port > 0 ? (":" + port) : "(?::[0-9]{1,5})?") + (useHostAndPath ? path : "/"))) + ".*";
            treeRegexes.add(treeRegex);
        }
        return treeRegexes.toArray(new String[treeRegexes.size()]);
    }

    /**
     * Null or empty schemes give "" (no scheme part). ["http","https"] gives
     * (?:(?:http|https)://){1}. A "*" anywhere stops the loop, discards names gathered so far and
     * gives the optional (?:[a-zA-Z0-9]*://)?.
     */
    private static String makeTreeRegexSchemes(final String[] legalURISchemes)
    {
        String schemesStr = "";
        boolean hasSchemes = null != legalURISchemes && legalURISchemes.length > 0;
        if (hasSchemes)
        {
            for (int i = 0; i < legalURISchemes.length; i++)
            {
                final String legalURIScheme = legalURISchemes[i];
                if ("*".equals(legalURIScheme))
                {
                    schemesStr = "[a-zA-Z0-9]*";
                    // Clearing the flag both skips the extra group and makes the scheme part
                    // optional below.
                    hasSchemes = false;
                    break;
                }
                schemesStr += legalURIScheme;
                if (i < legalURISchemes.length - 1)
                    schemesStr += "|";
            }
            if (hasSchemes)
                schemesStr = "(?:" + schemesStr + ")";
            schemesStr = "(?:" + schemesStr + "://" + ")" + (hasSchemes ? "{1}" : "?");
            return schemesStr;
        }
        return schemesStr;
    }

    /**
     * A null host is returned as null, which makes makeTreeRegexes fall back to the path-only
     * form.
     */
    private static String makeTreeRegexHost(String host, final String[] ignoredHostPrefixes, final boolean allowSubdomains)
    {
        if (null != host)
        {
            if (null == ignoredHostPrefixes || 0 == ignoredHostPrefixes.length)
                host = Pattern.quote(host);
            else
            {
                boolean didReplace = false;
                final StringBuilder ihpQuoted = new StringBuilder();
                for (int i = 0; i < ignoredHostPrefixes.length; i++)
                {
                    final String ignoredHostPrefix = ignoredHostPrefixes[i];
                    // Only the first prefix in array order that the host starts with is stripped;
                    // every prefix still joins the alternation.
                    if (!didReplace && host.startsWith(ignoredHostPrefix))
                    {
                        host = host.replaceFirst(Pattern.quote(ignoredHostPrefix), "");
                        didReplace = true;
                    }
                    ihpQuoted.append(Pattern.quote(ignoredHostPrefix));
                    if (i < ignoredHostPrefixes.length - 1)
                        ihpQuoted.append("|");
                }
                host = "(?:" + ihpQuoted.toString() + ")?" + Pattern.quote(host);
            }
            // Prepends any number of label-dot groups, so a.b.example.com also matches.
            if (allowSubdomains)
                host = "(?:[a-zA-Z0-9\\-]+\\.)*" + host;
        }
        return host;
    }
    
    /**
     * Guards the build-then-use lifecycle: pass false for mutators and compile(), true for
     * isLegalLink.
     */
    private void checkCompiled(final boolean shouldBeCompiled)
    {
        if (compiled != shouldBeCompiled)
            throw new IllegalStateException(shouldBeCompiled ? "Not compiled yet, call compile()" : "Already compiled, make a new " + getClass().getSimpleName());
    }
    
    private static String getEndOfLink(final String link)
    {
        int start = 0;
        final char[] linkC = link.toCharArray();
        for (int i = linkC.length - 1; i >= 0; i--)
            if (linkC[i] == '/' || linkC[i] == '\\')
            {
                start = i;
                break;
            }
        return link.substring(start);
    }
    
    /**
     * An empty matcher set imposes no restriction and returns true; otherwise at least one matcher
     * must match the whole text.
     */
    private static boolean checkLinkInclusion(final String link, final Set<Matcher> inclusiveMatchers)
    {
        if (!inclusiveMatchers.isEmpty())
        {
            for (final Matcher inclusiveMatcher : inclusiveMatchers)
                if (inclusiveMatcher.reset(link).matches())
                    return true;
            return false;
        }
        return true;
    }
}
