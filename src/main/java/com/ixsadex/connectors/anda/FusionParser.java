/*
 * Adapts a parsing component to the crawler's splitter interface. shouldSplit asks the component
 * whether any parser matches a resource, and split returns a container that runs the parse on a
 * shared executor. The container's open() fetches the input stream, with retries, and submits a
 * parse task. That task's emitter turns each parsed document into an EmbeddedContent and hands it
 * over a fair SynchronousQueue, while hasNext and next consume items on the caller's thread until
 * a DONE marker arrives. One AtomicInteger status, set once by shutdown, is shared with every
 * container so that polling and emitting stop together; extension and size filters from the crawl
 * config skip whole inputs or single embedded documents.
 */
package com.ixsadex.connectors.anda;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.logging.ContextAwareRunnable;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;

import crawler.Crawler;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionParser implements Splitter {
    private static final Logger logger = LoggerFactory.getLogger(FusionParser.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ParsingComponent parsingComponent;
    private final ExecutorService parsingExecutorService;
    private final ParserConfig parserConfig;
    /**
     * Stays 0 while running; shutdown sets it once to STOP or ABORT. The same instance is passed
     * to every container, so one shutdown is seen by all of them.
     */
    private final AtomicInteger status;

    private static final int STOP = 1;
    private static final int ABORT = 2;

    public FusionParser(ParsingComponent parsingComponent, ParserConfig parserConfig, ExecutorService parsingExecutorService) {
        this.parserConfig = parserConfig;
        this.parsingComponent = parsingComponent;
        this.parsingExecutorService = parsingExecutorService;
        status = new AtomicInteger(0);
    }

    @Override
    public ParsingComponent getParser() {
        return parsingComponent;
    }

    @Override
    public boolean shouldSplit(String id, String mimeType) {
        if (parsingComponent == null) {
            return false;
        }

        DefaultParserContext context = new DefaultParserContext();
        context.setInitialContentType(mimeType == null ? "*/*" : mimeType);
        context.setInitialResourceName(id);

        return parsingComponent.hasMatchingParser(context);
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config) throws Exception {
        if (parsingComponent == null) {
            throw new Exception("Parser is null - can't split");
        }
        return new FusionEmbeddedContentContainer(idPrefix, mimeType, isCallable, parsingExecutorService, parsingComponent, parserConfig, status, config);
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType,
                                          Callable<InputStream> isCallable, CrawlConfig config,
                                          Map<String, Object> additionalProperties) throws Exception {
        // Passes a null file name, so the container falls back to idPrefix both for extension
        // filtering and for the parser context's file name.
        return split(idPrefix, null, mimeType, isCallable, config, additionalProperties);
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String fileName, String mimeType, Callable<InputStream> isCallable,
                                          CrawlConfig config, Map<String, Object> additionalProperties) throws Exception {
        if (parsingComponent == null) {
            throw new Exception("Parser is null - can't split");
        }
        return new FusionEmbeddedContentContainer(idPrefix, fileName, mimeType, isCallable, parsingExecutorService, parsingComponent,
                parserConfig, additionalProperties, status, config);
    }

    @Override
    public void shutdown(boolean abort) {
        int val = abort ? ABORT : STOP;

        // Only the first call wins the compare-and-set; later calls return at once even if they
        // ask for a different mode. The status is set before the isShutdown check, so containers
        // still see the stop when the executor was already shut down.
        if (status.compareAndSet(0, val)) {
            logger.debug("Stopping the parsingExecutorService");

            if (parsingExecutorService.isShutdown()) return;
            if (abort) {
                // Abort interrupts running parse tasks; a plain stop lets them finish but waits at
                // most five seconds and goes on whether or not they did.
                parsingExecutorService.shutdownNow();
            } else {
                parsingExecutorService.shutdown();
                try {
                    parsingExecutorService.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.warn("Problem shutting down parsing executor", e);
                }
            }
            logger.debug("Parsing executor stopped");
        }
    }

    /**
     * True only when the config names an id field, the document's first value for it is a
     * non-empty String, and the document id equals that value.
     */
    private static boolean hasSourceId(PipelineDocument pipelineDocument, ParserConfig parserConfig) {
        String docId = pipelineDocument.getId();
        String idField = parserConfig.getIdField();
        String idFieldValue = (String) pipelineDocument.getFirstFieldValue(idField);
        if (Strings.isNullOrEmpty(idField) ||
                Strings.isNullOrEmpty(idFieldValue) ||
                Strings.isNullOrEmpty(docId)) {
            return false;
        }
        return docId.equals(idFieldValue);
    }

    /**
     * Builds the child id from the parser context. With a source id, resource "a.zip#b.csv" and
     * doc id "7" give "a.zip#b.csv^7". Without one, a record number keeps the bare resource name
     * and marks the id as an integer id. Otherwise a non-empty doc id is appended unless the
     * resource name already contains "^" plus that id, so "a.zip^x" with id "x" stays "a.zip^x".
     */
    public static EmbeddedContent createEmbeddedContentWithId(PipelineDocument pipelineDocument, ParserContext parserContext,
                                                              ParserConfig parserConfig) {
        String docId = pipelineDocument.getId(); // what the parser gives us
        boolean hasSourceId = hasSourceId(pipelineDocument, parserConfig);
        Integer rowNum = parserContext.getRecordNumber().orElse(null);

        String ecId;
        boolean isRowNumId = false;
        if (hasSourceId) {
            ecId = parserContext.getAbsoluteResourceName() + "^" + pipelineDocument.getId();
        } else {
            ecId = parserContext.getAbsoluteResourceName();
            if (rowNum != null) {
                isRowNumId = true;
            } else {
                if (!Strings.isNullOrEmpty(docId) && !parserContext.getAbsoluteResourceName().contains("^" + docId)) {
                    ecId = ecId + "^" + docId;
                }
            }
        }
        // Every '#' in the id becomes the crawler's separator character, after the source id has
        // been appended.
        ecId = ecId.replace('#', EmbeddedContent.SEP_CHAR);
        EmbeddedContent ec =  new EmbeddedContent(ecId);
        if (isRowNumId) {
            ec.markAsIntegerID();
        }
        return ec;
    }

    /**
     * One container per split call, with the executor task as the single producer and the crawler
     * thread calling hasNext/next as the single consumer.
     */
    private static class FusionEmbeddedContentContainer extends EmbeddedContentContainer {

        /**
         * End-of-parse sentinel; hasNext recognises it through ParseItem.equals, which compares
         * only the EmbeddedContent.
         */
        private static final ParseItem DONE = new ParseItem(null, null, new EmbeddedContent("fusion_parser_done"));

        private final String idPrefix;
        private final String fileName;
        private final String mimeType;
        /**
         * A rendezvous queue holds nothing. Each put waits for the consumer's poll, so the parser
         * never runs more than one document ahead of the crawler.
         */
        private final BlockingQueue<ParseItem> q;
        /**
         * Cleared when the whole input is filtered out by extension, which makes hasNext return
         * false without polling.
         */
        private AtomicBoolean shouldProcess = new AtomicBoolean(true);
        private final Callable<InputStream> isCallable;
        private final ExecutorService parsingExecutorService;
        private final ParsingComponent parsingComponent;
        private ParserConfig parserConfig;
        private final Map<String, Object> additionalProperties;
        private CrawlConfig crawlConfig = null;
        private Set<String> excludeExtensions, includeExtensions;
        private int maxBytesSize, retryCount;
        private boolean diagnosticMode;

        final AtomicInteger docCount = new AtomicInteger(0);

        /**
         * Item fetched by hasNext and held until next() takes it, so repeated hasNext or
         * peekNextID calls do not consume extra items.
         */
        private ParseItem next;

        private InputStream inputStream = null;
        private Future<?> task;

        private final AtomicInteger status;

        /**
         * Retries on any exception except one whose JSON form contains both "Could not find the
         * specified resource" and "404". If the exception cannot be serialised, it is retried.
         * Wait and stop strategies come from the fields set before the constructor body ends.
         */
        final <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder)
        {
            return builder.retryIfException(e -> {
                        boolean doRetry = true;
                        try {
                            // Jackson serialises the exception's properties, so the text search
                            // covers more than getMessage alone.
                            String errorContents = MAPPER.writeValueAsString(e);
                            if (errorContents.contains("Could not find the specified resource") && errorContents.contains("404")) {
                                doRetry = false;
                            }
                        } catch (JsonProcessingException ex) { }

                        logger.info("Parser encountered exception {}. Retryable? {}", e.getClass(), doRetry);

                        return doRetry;
                    }).withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                // The fourth argument is a Throwable beyond the three
                                // placeholders, so SLF4J logs it as the exception with its stack
                                // trace.
                                logger.info("Exception on retry {}/{}, wait time so far {} ms",
                                        attempt.getAttemptNumber(), FusionEmbeddedContentContainer.this.retryCount,
                                        attempt.getDelaySinceFirstAttempt(), attempt.getExceptionCause());
                            } else if (attempt.hasResult()) {
                                // successful
                                if (attempt.getAttemptNumber() > 1L) {
                                    logger.info("Retryer successful result on retry {}/{}, total wait time {} ms",
                                            attempt.getAttemptNumber(), FusionEmbeddedContentContainer.this.retryCount,
                                            attempt.getDelaySinceFirstAttempt());
                                }
                            }
                        }
                        }).withWaitStrategy(waitStrategy).withStopStrategy(stopStrategy);
        }
        /**
         * The wait grows as 100 times 2 to the attempt number in milliseconds: 200 ms after
         * attempt 1, then 400, 800 and so on, capped at two minutes.
         */
        private final WaitStrategy waitStrategy = WaitStrategies.exponentialWait(100, 2, TimeUnit.MINUTES);

        /**
         * Set in the constructor, because it depends on the configured retry count.
         */
        private StopStrategy stopStrategy;

        public FusionEmbeddedContentContainer(String idPrefix, String mimeType, Callable<InputStream> isCallable,
                                              ExecutorService parsingExecutorService, ParsingComponent parsingComponent,
                                              ParserConfig parserConfig, AtomicInteger status, CrawlConfig crawlConfig
        ) {
            this(idPrefix, null, mimeType, isCallable, parsingExecutorService, parsingComponent, parserConfig,
                    Collections.emptyMap(), status, crawlConfig);
        }

        public FusionEmbeddedContentContainer(String idPrefix, String fileName, String mimeType, Callable<InputStream> isCallable,
                                              ExecutorService parsingExecutorService, ParsingComponent parsingComponent,
                                              ParserConfig parserConfig, Map<String, Object> additionalProperties,
                                              AtomicInteger status, CrawlConfig crawlConfig) {
            this.q = new SynchronousQueue<>(true);  // rendezvous
            this.idPrefix = idPrefix;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.isCallable = isCallable;
            this.parsingExecutorService = parsingExecutorService;
            this.parsingComponent = parsingComponent;
            this.parserConfig = parserConfig;
            // Entries with null values are dropped first because ImmutableMap rejects nulls.
            this.additionalProperties = ImmutableMap.copyOf(additionalProperties
                    .entrySet().stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toList()));
            this.status = status;
            this.crawlConfig = crawlConfig;

            // Extensions are lowercased so they match the lowercased extension that
            // filterByExtension compares.
            Set<String> excludeExtensions = Stream.of(crawlConfig.getGlobalStringArray("excludeExtensions", new String[0])).
                    map(ext -> ext.toLowerCase()).
                    collect(Collectors.toSet());

            Set<String> includeExtensions = Stream.of(crawlConfig.getGlobalStringArray("includeExtensions", new String[0])).
                    map(ext -> ext.toLowerCase()).
                    collect(Collectors.toSet());

            // The default of 0 means a single attempt; diagnosticMode defaults to true, so
            // progress logging is on unless the config turns it off.
            this.retryCount = crawlConfig.getGlobalInteger("parserRetryCount", 0);
            this.diagnosticMode = crawlConfig.getGlobalBoolean("diagnosticMode", true);

            this.excludeExtensions = new HashSet<>(excludeExtensions);
            this.includeExtensions = new HashSet<>(includeExtensions);

            // Both limits default to -1, meaning no limit.
            int globalMaxBytesSize = crawlConfig.getGlobalInteger("maxSizeBytes", -1);
            int fetchMaxBytesSize = crawlConfig.getInteger(crawlConfig.getFetcherConfigKey(), "maxSizeBytes", -1);

            // The larger limit wins. For example, global 1000 and fetcher -1 give 1000, so a
            // smaller fetcher value never tightens a larger global one.
            this.maxBytesSize = globalMaxBytesSize > fetchMaxBytesSize ? globalMaxBytesSize : fetchMaxBytesSize;

            // stopAfterAttempt counts total attempts, so parserRetryCount 2 gives 3 attempts. The
            // field then holds that total, which the retry logs show as the denominator.
            this.stopStrategy = StopStrategies.stopAfterAttempt(++retryCount);
        }

        /**
         * Strips a trailing embedded-path suffix so the outer file's extension is used. "a.zip^b"
         * has '^' after the last '.', giving "a.zip". "a^b.csv" keeps its name because its
         * extension follows the '^'.
         */
        private String normalizeFilenameFormat(String filename) {
            int extensionIndex = filename.lastIndexOf('.');
            int embeddedIndex = filename.lastIndexOf("^");

            if (!filename.contains("^"))
                return filename;


            return (embeddedIndex < extensionIndex)? filename:filename.substring(0, embeddedIndex);

        }

        /**
         * True means skip. Content-Length may arrive as an Integer or a numeric String; a
         * non-numeric String throws NumberFormatException out of the emitter.
         */
        private boolean filterByMaxBytesSize(PipelineDocument document) {
            int contentLength;
            Object contentLengthObj = document.getFirstFieldValue("Content-Length");

            if (contentLengthObj != null) {
                if (contentLengthObj instanceof Integer) {
                    contentLength = (Integer)contentLengthObj;
                } else {
                    contentLength = Integer.valueOf((String)contentLengthObj);
                }
            } else {
                // content length is missing, therefore we resort to the size of 'body' field
                Object bodyObject = document.getFirstFieldValue("body");
                if (bodyObject == null) {
                    return false;
                }

                // Without Content-Length, the body's character count stands in for the size, which
                // differs from bytes for multi-byte text.
                contentLength = ((String)bodyObject).length();
            }

            // to skip results:
            // - specify maxSize value AND
            // - (content length > maxSize value)
            return (0 < maxBytesSize) && (maxBytesSize < contentLength);
        }

        /**
         * True means skip. With exclude {"tmp"} and include {"pdf"}: "x.TMP" is excluded, "x.doc"
         * is skipped for not being included, "x.pdf" is kept, and "README" is kept because names
         * without an extension always pass.
         */
        private boolean filterByExtension(String filename) {
            filename = normalizeFilenameFormat(filename);
            String extension = FilenameUtils.getExtension(filename).toLowerCase();

            if (StringUtils.isEmpty(extension)) {
                return false;
            }

            if (!excludeExtensions.isEmpty() && excludeExtensions.contains(extension)) {
                return true;
            }

            if (!includeExtensions.isEmpty() && !includeExtensions.contains(extension)) {
                return true;
            }

            return false;
        }

        private String getFileName() {
            return (fileName != null) ? fileName : idPrefix;
        }

        @Override
        public void open() throws Exception {

            if (filterByExtension(getFileName())) {
                if (diagnosticMode) {
                    logger.info("Skipping file: {}", this.idPrefix);
                }

                shouldProcess.set(false);

                return;
            }


            // The retried call both fetches the stream and submits the task, so a null stream, an
            // exception from the callable or a rejected submit each trigger another attempt. Once
            // attempts run out, the Retryer throws out of open.
            Retryer<Future<?>> retryer = newRetryerBuilder(RetryerBuilder.<Future<?>>newBuilder()).build();
                task = retryer.call(() -> {
                    inputStream = isCallable.call();
                    if (inputStream == null) {
                        throw new Exception(String.format("Got null input-stream for %s", idPrefix));
                    }

                    // Returning null leaves task null, so close has nothing to cancel.
                    if (parsingExecutorService.isShutdown()) {
                        logger.warn("Executor service shutdown: {}", parsingExecutorService);
                        return null;
                    }

                    // The runnable carries the crawl job's context onto the executor thread while
                    // the parse runs.
                    return parsingExecutorService.submit(new ContextAwareRunnable(Crawler.buildJobContext(crawlConfig)) {
                        @Override
                        public void runWithContext() {
                            if (diagnosticMode) {
                                logger.info("FusionParser execute: {}", idPrefix);
                            }
                            try {
                                DocumentEmitter emitter = getDocumentEmitter(q);

                                ParserContext context = ParsingHelper.newContext(idPrefix, mimeType, ArchivingHelper.buildRawDocumentId(crawlConfig.getConnectorType(), crawlConfig.getID(), idPrefix),
                                        crawlConfig.getCollectionId(), crawlConfig.getPipelineId(), crawlConfig.getParserId());

                                context.setFileName(getFileName());

                                // Errors reported through the callback are only logged.
                                parsingComponent.parse(inputStream, context, emitter, (pex, errorContext) ->
                                        logger.error("Parse error for input: {}", idPrefix, pex));

                                if (diagnosticMode) {
                                    logger.info("parse() done for input: {}", idPrefix);
                                }
                            } catch (Exception e) {
                                logger.error("Parsing error", e);
                            } finally {
                                if (diagnosticMode) {
                                    logger.info("parse() finished: {}", idPrefix);
                                }

                                // DONE is offered even after a failed parse, so the consumer is
                                // not left polling forever. This put blocks until it is taken;
                                // close's task.cancel(true) interrupts it if the consumer has
                                // stopped reading.
                                try {
                                    if (!parsingExecutorService.isShutdown()) {
                                        q.put(DONE);
                                    }
                                } catch (InterruptedException e) {
                                    logger.error("Problem putting DONE marker for {}", idPrefix, e);
                                }
                            }
                        }
                    });
                });
        }

        @Override
        public boolean hasNext() throws Exception {
            if (next == null) {
                while (!Thread.currentThread().isInterrupted()
                        && status.get() == 0
                        && shouldProcess.get()) {
                    try {
                        next = q.poll(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        logger.error(String.format("Error when polling item for %s", idPrefix), e);
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored before rethrowing, so callers up the
                        // stack still see it.
                        throw e;
                    }
                    if (next != null) {
                        break;
                    }
                }
            }
            // DONE stays in next, so later calls return false without polling the queue again.
            return next != null && !next.equals(DONE);
        }

        @Override
        public String peekNextID() throws Exception {
            if (hasNext()) {
                return next.getId();
            }
            return null;
        }

        @Override
        public EmbeddedContent next() throws Exception {
            EmbeddedContent ec = next.embeddedContent;
            docCount.incrementAndGet();
            next = null;
            return ec;
        }

        @Override
        public void close() {
            if (task != null) {
                task.cancel(true);
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // The parse may already have closed the stream, so "stream closed" and "pipe
                // closed" failures are logged only at debug.
                if (!StringUtils.containsIgnoreCase(e.getMessage(), "stream closed")
                        && !StringUtils.containsIgnoreCase(e.getMessage(), "pipe closed")) {
                    logger.error(String.format("Problem closing input-stream for %s", idPrefix), e);
                } else {
                    logger.debug(String.format("Problem closing input-stream for %s", idPrefix), e);
                }
            }
        }

        @Override
        public boolean stopped() {
            return this.status.get() == STOP || this.status.get() == ABORT;
        }

        /**
         * Runs on the parse thread once per parsed document. Filtered or stopped documents return
         * silently, and the parser keeps calling until it finishes.
         */
        private DocumentEmitter getDocumentEmitter(BlockingQueue<ParseItem> q) {
            return (PipelineDocument pipelineDocument, ParserContext parserContext) -> {
                if (Thread.currentThread().isInterrupted() || (status.get() != 0)) {
                    return; // parser should stop at the next opportunity
                }

                if (filterByExtension(parserContext.getResourceName())) {
                    if (diagnosticMode) {
                        logger.info("Skipping embedded file: {} from container: {}", parserContext.getResourceName(), idPrefix);
                    }

                    return;
                }

                if (filterByMaxBytesSize(pipelineDocument)) {
                    if (diagnosticMode) {
                        logger.info("Skipping embedded file: {} from container: {}, too large", parserContext.getResourceName(), idPrefix);
                    }

                    return;
                }

                try {
                    if (!parsingExecutorService.isShutdown()) {
                        // copy the assigned ctx since it will be updated for next emit
                        ParserContext c = DefaultParserContext.copyOf(parserContext);
                        q.put(new ParseItem(pipelineDocument, c, createEmbeddedContent(pipelineDocument, c)));
                        if (diagnosticMode) {
                            logger.info("Queue put successful");
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt is restored and turned into an unchecked exception so it can
                    // leave the parser through the emitter interface.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted", e);
                }
            };
        }


        /**
         * Field order decides precedence. Container mimeType and parser metadata are set first,
         * and additional properties fill only fields still absent. Every document field then
         * overwrites, so a document field named "mimeType" replaces the container's value, and a
         * source id finally sets "id".
         */
        private EmbeddedContent createEmbeddedContent(PipelineDocument pipelineDocument, ParserContext parserContext) {
            boolean hasSourceId = hasSourceId(pipelineDocument, parserConfig);
            EmbeddedContent ec = FusionParser.createEmbeddedContentWithId(pipelineDocument, parserContext, parserConfig);
            ec.setString("mimeType", mimeType); // make sure the mime type is from the parent not inner doc
            AndaParsingHelper.assignParserMetadataFields(parserContext, ec.toContent());

            if (!additionalProperties.isEmpty()) {
                additionalProperties.entrySet().forEach(e -> {
                    if (!ec.hasField(e.getKey())) {
                        ec.set(e.getKey(), e.getValue());
                    }
                });
            }

            for (String name : pipelineDocument.getFieldNames()) {
                ec.set(name, pipelineDocument.getFieldValues(name));
                ec.toContent().addFieldHints(name, pipelineDocument.getHints(name));
            }

            if (hasSourceId) {
                ec.setString("id", pipelineDocument.getId());
            }

            return ec;
        }


        /**
         * Pairs a parsed document with its copied context and the EmbeddedContent built from both.
         */
        private static class ParseItem {
            final PipelineDocument pipelineDocument;
            final ParserContext parserContext;
            final EmbeddedContent embeddedContent;

            ParseItem(PipelineDocument pipelineDocument, ParserContext parserContext, EmbeddedContent ec) {
                this.pipelineDocument = pipelineDocument;
                this.parserContext = parserContext;
                this.embeddedContent = ec;
            }

            public String getId() {
                return embeddedContent.getID();
            }

            @Override
            public boolean equals(Object obj)
            {
                if (obj == null)
                    return false;

                ParseItem toCompare = (ParseItem) obj;
                return (embeddedContent != null && toCompare.embeddedContent != null &&
                        embeddedContent.equals(toCompare.embeddedContent));
            }

        }
    }
}
