/*
 * Base class for RocketMQ consumers that sends each message to an annotated handler method chosen
 * by topic. When prepareStart runs, each method of the runtime subclass that carries @Topic has
 * its topic text resolved, with every "${key}" part replaced by the Environment property of that
 * name. The consumer then subscribes to that topic with all tags, and an RTopicInvoker is stored
 * under the resolved name in a shared map. The registered concurrent listener finds the invoker by
 * each message's topic, logs the message and calls the handler on this instance. Any failure is
 * logged in detail, and the batch is asked to be consumed again later.
 */
package com.ixdeto.kit.rocketmq.springboot;

import cn.hutool.core.util.ReflectUtil;

import com.ixdeto.kit.rocketmq.RDelay;
import com.ixdeto.kit.rocketmq.RTopicInvoker;
import com.ixdeto.kit.rocketmq.RocketMQTopicException;
import com.ixdeto.kit.rocketmq.Topic;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQPushConsumerLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.BeanExpressionContextAccessor;
import org.springframework.context.expression.BeanFactoryAccessor;
import org.springframework.context.expression.EnvironmentAccessor;
import org.springframework.context.expression.MapAccessor;
import org.springframework.core.env.Environment;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * RocketMQ 消费者父类
 *
 */
public class RocketMQConsumer implements RocketMQListener<String>, RocketMQPushConsumerLifecycleListener {
    /**
     * Set up in init with Spring property accessors and the Environment as its root object.
     */
    private final StandardEvaluationContext evaluationContext = new StandardEvaluationContext();
    private final ExpressionParser parser = new SpelExpressionParser();
    private final TemplateParserContext parserContext = new TemplateParserContext();

    @Resource
    private Environment environment;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Maps a topic name to its invoker. It is filled in prepareStart and read from the consumer's
     * listener threads, hence a concurrent map. When two methods resolve to the same topic, only
     * the last one put is kept.
     */
    private final Map<String, RTopicInvoker> TOPIC_INVOKER_CACHE = new ConcurrentHashMap<>();

    /**
     * Runs after field injection, so environment is already set when it becomes the root object.
     */
    @PostConstruct
    public void init() {
        this.evaluationContext.addPropertyAccessor(new BeanExpressionContextAccessor());
        this.evaluationContext.addPropertyAccessor(new BeanFactoryAccessor());
        this.evaluationContext.addPropertyAccessor(new MapAccessor());
        this.evaluationContext.addPropertyAccessor(new EnvironmentAccessor());
        this.evaluationContext.setRootObject(environment);
    }

    @Override
    public void onMessage(String s) {

    }

    /**
     * Forward-only cursor over a template's characters, where index is the position of the next
     * character to read.
     */
    public static class ELSource {
        private char[] source;
        private int index = 0;

        public ELSource(String template) {
            this.source = template.toCharArray();
        }

        public char[] getSource() {
            return source;
        }

        public void setSource(char[] source) {
            this.source = source;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int length() {
            return this.source.length;
        }

        /**
         * Returns the character at the current index and then advances by len, so next(2) returns
         * one character but skips two. At the end of the text it throws
         * ArrayIndexOutOfBoundsException, so callers check isEnd first.
         */
        public char next(int len) {
            char ch = source[index];
            this.index += len;
            return ch;
        }

        public boolean isEnd() {
            return index >= length();
        }

        public char next() {
            return next(1);
        }

        public char currentChar() {
            return this.source[index];
        }

        /**
         * Peeks i characters ahead without moving, and throws a RuntimeException rather than read
         * past the end.
         */
        public char watch(int i) {
            if (index + i < source.length) {
                return this.source[index + i];
            }
            throw new RuntimeException("Can not watch " + (index + i) + " of source");
        }
    }

    /**
     * Reads the placeholder body after "${" up to and including the closing '}', or to the end of
     * the text when no '}' follows. It returns the Environment property named by that body, or the
     * key itself when the property is missing: "app.topic" with no such property yields
     * "app.topic".
     */
    private String parseEL(ELSource source) {
        StringBuilder builder = new StringBuilder();

        while (!source.isEnd()) {
            char ch = source.next();
            if (ch == '}') {
                break;
            }

            builder.append(ch);
        }

        String el = builder.toString();

        if (StringUtils.isNotEmpty(el)) {
            // Parsed as a template with "${" and "}" delimiters. Body text that contains no "${"
            // becomes a literal whose expression string is that same text, so it serves as the
            // property key.
            Expression expression = parser.parseExpression(el, parserContext);
            String expr = expression.getExpressionString();
            return environment.getProperty(expr, el);
        }

        // An empty body, as in "${}", yields an empty string.
        return el;
    }

    /**
     * Copies the template character by character and replaces each "${key}" with its resolved
     * value; for example "pre-${app.topic}" with app.topic=orders gives "pre-orders".
     */
    private String parseTemplate(ELSource source) {
        StringBuilder builder = new StringBuilder();
        int len = source.length();
        while (!source.isEnd()) {
            char ch = source.next();
            if (ch != '$') {
                builder.append(ch);
                continue;
            }
            // The index already points past the '$', so this needs at least two more characters; a
            // trailing "$" or "$x" at the end is kept as it is.
            if (len > (source.getIndex() + 1)) {
                char nextCh = source.currentChar();
                // A '{' must be followed by at least two more characters, so a trailing "${}" or
                // "${a" stays literal. A '$' not followed by '{' is kept, and the next character
                // is handled normally.
                if (nextCh != '{' || len <= (source.getIndex() + 2)) {
                    builder.append(ch);
                    continue;
                }
                source.next(); //skip the remain '{'
                String el = parseEL(source);
                builder.append(el);
            } else {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    @Override
    public void prepareStart(DefaultMQPushConsumer consumer) {
        Method[] methods = ReflectUtil.getMethods(this.getClass());
        for (Method method : methods) {
            Class<?>[] paramTypes = method.getParameterTypes();
            Topic topicAnnotation = method.getAnnotation(Topic.class);
            if (topicAnnotation != null) {
                String topicVal = topicAnnotation.value();
                // A blank value becomes the empty topic; any other value has surrounding
                // whitespace trimmed before its placeholders are resolved.
                String topicTemplate = StringUtils.isBlank(topicVal)? "" : topicVal.trim();
                String topic = parseTemplate(new ELSource(topicTemplate));

                try {
                    consumer.subscribe(topic, "*");
                    log.info("[RocketMQ] 订阅Topic[{}]", topic);
                } catch (MQClientException e) {
                    // A subscription failure stops startup by rethrowing as an unchecked
                    // exception.
                    throw new RuntimeException( "[RocketMQ] 订阅Topic[\""+ topic	+"\"; tags = \"*\"]失败: ", e);
                }

                // Annotated methods must declare at least one parameter, because the first
                // parameter type is passed to RTopicInvoker. A method with no parameters throws
                // ArrayIndexOutOfBoundsException after its topic has already been subscribed.
                Class<?> paramType = paramTypes[0];
                TOPIC_INVOKER_CACHE.put(topic, new RTopicInvoker(paramType, method));
            }
        }

        consumer.registerMessageListener((MessageListenerConcurrently) (List<MessageExt> messages, ConsumeConcurrentlyContext context) -> {

            // A null or empty batch is reported as consumed.
            if (CollectionUtils.isNotEmpty(messages)) {
                for (MessageExt message : messages) {
                    try {
                        String topic = message.getTopic();
                        RTopicInvoker invoker = TOPIC_INVOKER_CACHE.get(topic);
                        if (invoker == null) {
                            // A message on a topic with no handler counts as a failure, so it is
                            // logged and retried rather than dropped.
                            throw new RocketMQTopicException(topic);
                        }
                        // logMessage is inside the try, so an error while logging also counts as a
                        // failed consume.
                        logMessage(message);
                        invoker.invoke(this, message);
                    } catch (Throwable th) {
                        logMessageError(message, context, th);
                        // Stops at the first failing message and reports the whole batch for later
                        // consumption without setting an ack index. Messages handled earlier in
                        // the batch may therefore arrive again, and handlers should tolerate
                        // repeats.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
            }

            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
    }

    /**
     * Builds a multi-line report with id, topic, ack index, tags, delay and the UTF-8 body. Its
     * own errors are caught here so that nothing escapes the listener's catch block and
     * RECONSUME_LATER is still returned.
     */
    private void logMessageError(MessageExt message, ConsumeConcurrentlyContext context, Throwable th) {
        try {
            String topic = message.getTopic();

            StringBuilder builder = new StringBuilder("[RocketMQ] 执行消费者任务时发生错误: ")
                    .append(th.getMessage()).append("\n\n");
            builder.append("==========================================================================================\n");
            String text = new String(message.getBody(), StandardCharsets.UTF_8);
            String id = message.getMsgId();
            String tags = message.getTags();
            builder.append("\tid = ").append(id)
                    .append(", topic = ").append(topic)
                    .append(", ack index = ").append(context.getAckIndex());
            // Tags appear only when set; the delay at the next check likewise appears only when
            // RDelay gives non-empty text.
            if (StringUtils.isNotEmpty(tags)) {
                builder.append(", tags = ").append(tags);
            }
            String delay = RDelay.timeLevelToString(message.getDelayTimeLevel());
            if (StringUtils.isNotEmpty(delay)) {
                builder.append(", delay = ").append(delay);
            }
            builder.append("\n\tbody: " + text).append("\n");
            builder.append("==========================================================================================\n");
            log.error(builder.toString(), th);
        } catch (Throwable oth) {
            log.error("[RocketMQ] 打印错误日志时出现错误: ", oth);
        }
    }

    /**
     * Logs each received message at info level with its id, topic, optional tags and delay, and
     * the body decoded as UTF-8.
     */
    private void logMessage(MessageExt message) {
        StringBuilder content = new StringBuilder("[RocketMQ 消费者] 接受消息(")
                .append("id = ").append(message.getMsgId())
                .append(", topic = ").append(message.getTopic());

        String tags = message.getTags();
        if (StringUtils.isNotEmpty(tags)) {
            content.append(", tags = ").append(tags);
        }

        String delay = RDelay.timeLevelToString(message.getDelayTimeLevel());
        if (StringUtils.isNotEmpty(delay)) {
            content.append(", delay = ").append(delay);
        }

        content.append("):\n\t");
        content.append(new String(message.getBody(), StandardCharsets.UTF_8));
        log.info(content.toString());
    }
}
