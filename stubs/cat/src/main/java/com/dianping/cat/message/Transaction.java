// Stand-in for the CAT monitoring client's Transaction interface (com.dianping.cat:cat-client), holding only
// the members that 010_redis and the Apollo client call; Cat.newTransaction gives the logging implementation.
package com.dianping.cat.message;

/**
 * One timed unit of work; the status is "0" on success, or the failure's class name.
 */
public interface Transaction {

	String SUCCESS = "0";

	void setSuccessStatus();

	void setStatus(String status);

	void setStatus(Throwable th);

	void addData(String key, Object value);

	void complete();
}
