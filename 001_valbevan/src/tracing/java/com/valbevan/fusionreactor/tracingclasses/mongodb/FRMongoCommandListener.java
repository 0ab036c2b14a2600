/*
 * Times each MongoDB command as its own tracing transaction. commandStarted opens the transaction,
 * gives it the command as JSON plus the database, collection, host and port, and stores it by
 * request id. commandSucceeded or commandFailed removes it by the same id and closes it; a failure
 * also records its throwable. The concurrent map is the only state that the three callbacks share,
 * so they may run on different threads. Errors inside the listener are swallowed, so a command
 * whose start failed has no entry and is never closed.
 */
package com.valbevan.fusionreactor.tracingclasses.mongodb;

import com.mongodb.ServerAddress;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;

import java.io.Writer;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MongoDB command listener that the agent adds to the client settings: each command becomes a MongoDB
 * Command transaction (sub-flavour the command name) from its start to its success or failure. Defined in the
 * application's loader by the agent's TracingClassesClassLoader; it uses only the JDK, the boot API and the driver.
 */
public class FRMongoCommandListener implements CommandListener {
    /**
     * Read once at class load from a system property; the default is 4096 characters.
     */
    private static final int MAX_STATEMENT_LENGTH = Integer.getInteger("fr.observability.trace.mongodb.statement.maxlength", 4096);
    private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    /**
     * Set for listeners of async clients, where a command is linked to the parent transaction that
     * MongoMixinUtils gives.
     */
    private final boolean async;
    /**
     * The open transaction of each running command, by request id.
     */
    private final ConcurrentHashMap<Integer, ITransaction> transactions = new ConcurrentHashMap<Integer, ITransaction>();

    public FRMongoCommandListener(boolean async) {
        this.async = async;
    }

    @Override
    public void commandStarted(CommandStartedEvent event) {
        try {
            ITransactionFactory factory = Management.getTransactionFactory();
            if (factory == null) {
                return;
            }
            // The command name becomes the sub-flavour, so find, insert and so on are grouped
            // apart.
            ITransaction txn = factory.createTracingTransaction("MongoDB Command", event.getCommandName(), false, true);
            if (txn == null) {
                return;
            }
            ITraceAPIWrapper api = Management.getTracesAPIWrapper();
            if (api != null) {
                api.startSpan(txn, null, false, "CLIENT");
            }
            BsonDocument command = event.getCommand();
            txn.setDescription(toJson(command));
            txn.setProperty("db", event.getDatabaseName());
            // The value stored under the command name is the collection, e.g. {find: "users", ...}
            // gives "users"; a non-string value such as in {ping: 1} gives no collection.
            BsonValue collection = command == null ? null : command.get(event.getCommandName());
            if (collection != null && collection.isString()) {
                txn.setInternalProperty("__txn_coll_name", collection.asString().getValue());
            }
            // The connection description may be absent, and then host and port are left unset.
            if (event.getConnectionDescription() != null) {
                ServerAddress address = event.getConnectionDescription().getServerAddress();
                txn.setProperty("host_name", address.getHost());
                txn.setProperty("port", address.getPort());
            }
            if (async) {
                ITransaction parent = MongoMixinUtils.getParentTransaction();
                if (parent != null) {
                    parent.link(txn);
                }
            }
            // Stored only after all setup succeeded; if anything above throws, nothing is stored
            // and the end events find no entry.
            transactions.put(event.getRequestId(), txn);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void commandSucceeded(CommandSucceededEvent event) {
        // Removing, not getting, means each transaction is closed at most once, and an unknown id
        // does nothing.
        ITransaction txn = transactions.remove(event.getRequestId());
        if (txn != null) {
            try {
                txn.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void commandFailed(CommandFailedEvent event) {
        ITransaction txn = transactions.remove(event.getRequestId());
        if (txn != null) {
            try {
                // The throwable is set before close so that the failure is recorded on the
                // finished transaction.
                txn.setTrappedThrowable(event.getThrowable());
                txn.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * @return the command as relaxed extended JSON, cut at the maximum statement length
     */
    private static String toJson(BsonDocument command) {
        if (command == null) {
            return null;
        }
        // The whole command is encoded, but the writer keeps only the first MAX_STATEMENT_LENGTH
        // characters, so a long command gives a cut, unbalanced JSON prefix.
        StringBuilderWriter out = new StringBuilderWriter(MAX_STATEMENT_LENGTH);
        new BsonDocumentCodec().encode(new JsonWriter(out, JSON_SETTINGS), command, EncoderContext.builder().build());
        return out.toString();
    }

    /**
     * A writer into a StringBuilder that drops what goes past its limit.
     */
    static final class StringBuilderWriter extends Writer {
        private final StringBuilder builder = new StringBuilder();
        private final int limit;

        StringBuilderWriter(int limit) {
            this.limit = limit;
        }

        @Override
        public void write(char[] chars, int off, int len) {
            // Example: limit 10 with 8 characters held and a 5-character write appends 2; every
            // later write appends nothing.
            int room = limit - builder.length();
            if (room > 0) {
                builder.append(chars, off, Math.min(len, room));
            }
        }

        /**
         * Everything is held in memory, so there is nothing to flush or release.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }
}
