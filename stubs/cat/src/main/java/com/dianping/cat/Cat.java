// Stand-in for the CAT monitoring client's Cat facade (com.dianping.cat:cat-client), holding only the
// members that 010_redis and the Apollo client (which uses CAT when it finds this class) call: transactions,
// events and errors are written to the log instead of being sent to a CAT server.
package com.dianping.cat;

import com.dianping.cat.message.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for transactions, events and errors.
 */
public class Cat {

	private static final Logger log = LoggerFactory.getLogger(Cat.class);

	public static Transaction newTransaction(String type, String name) {
		return new LoggedTransaction(type, name);
	}

	public static void logEvent(String type, String name) {
		logEvent(type, name, Transaction.SUCCESS, null);
	}

	public static void logEvent(String type, String name, String status, String nameValuePairs) {
		log.debug("[CAT] event {} {} status {} {}", type, name, status, nameValuePairs);
	}

	public static void logError(Throwable th) {
		logError(null, th);
	}

	public static void logError(String message, Throwable th) {
		log.debug("[CAT] error {} {}", message, String.valueOf(th));
	}

	/**
	 * Keeps its type, name, status and data, and logs them when it completes.
	 */
	private static class LoggedTransaction implements Transaction {

		private final String type;

		private final String name;

		private final StringBuilder data = new StringBuilder();

		private String status = "unset";

		LoggedTransaction(String type, String name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public void setSuccessStatus() {
			this.status = SUCCESS;
		}

		@Override
		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public void setStatus(Throwable th) {
			this.status = th.getClass().getName();
		}

		@Override
		public void addData(String key, Object value) {
			data.append(key).append('=').append(value).append(' ');
		}

		@Override
		public void complete() {
			log.debug("[CAT] transaction {} {} status {} {}", type, name, status, data);
		}
	}
}
