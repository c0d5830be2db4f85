package crawler.common;

import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>LinkRewriter</code> rewrites URLs according to a client-specified script
 */
public class LinkRewriter
{
    private static final Logger LOG = LoggerFactory.getLogger(LinkRewriter.class);
    private static final String REWRITE_LINK_FUNCTION = "rewriteLink";
    
    private final ScriptRunner rewriter;
    private final boolean diagnosticMode;
    
    /**
     * @param script script path reference supported by {@link crawler.common.script.ScriptRunner}
     * @param scriptRunner initialized implementation of ScriptRunner
     * @throws ComponentInitException
     */
    public LinkRewriter(final String script, final ScriptRunner scriptRunner) throws ComponentInitException
    {
        this(script, false, scriptRunner);
    }
    
    /**
     * @param script script path reference supported by {@link crawler.common.script.ScriptRunner}
     * @param diagnosticMode emit information point-of-change link-rewriting data, do not use in production
     * @param scriptRunner initialized implementation of ScriptRunner
     * @throws ComponentInitException
     */
    public LinkRewriter(final String script, final boolean diagnosticMode, final ScriptRunner scriptRunner) throws ComponentInitException
    {
        try
        {
            this.rewriter = scriptRunner;
            this.rewriter.init(script);
            if (!this.rewriter.hasFunction(REWRITE_LINK_FUNCTION, new RewriteLinkArgsAndReturnType("link")))
                throw new ComponentInitException("Missing '" + REWRITE_LINK_FUNCTION + "()' in link-rewriting script or Javascript execution is not allowed.");
        }
        catch (ScriptRunnerException e)
        {
            throw new ComponentInitException("Failed to initialize the link-rewriter script-runner", e);
        }
        this.diagnosticMode = diagnosticMode;
    }
    
    /**
     * @param link
     * @return rewritten link or the same link as input in case of a rewrite exception
     */
    public String rewriteLink(final String link)
    {
        ScriptRunnerException e = null;
        String rewrittenLink = link;
        try
        {
            rewrittenLink = this.rewriter.runFunction(REWRITE_LINK_FUNCTION, new RewriteLinkArgsAndReturnType(link));
        }
        catch (ScriptRunnerException ex)
        {
            e = ex;
        }
        if (null != e)
            LOG.warn("Failed to rewrite link: '{}', using the original", link, e);
        else if (diagnosticMode && !rewrittenLink.equals(link))
            LOG.info("Rewrote link: '{}' -> '{}'", link, rewrittenLink);
        return rewrittenLink;
    }

    private static final class RewriteLinkArgsAndReturnType extends ArgsAndReturnType<String>
    {
        private String link;

        private RewriteLinkArgsAndReturnType(String link)
        {
            this.link = link;
        }
        
        @Override
        public Class<String> getReturnType()
        {
            return String.class;
        }

        @Override
        public Object[] getArgs()
        {
            return new String[]{link};
        }

        @Override
        public void validateArgs() throws ScriptRunnerException
        {
            if (null == link)
                throw new ScriptRunnerException("Invalid script argument: link is null");
        }
    }
}
