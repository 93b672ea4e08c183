/*
 * Thread pool based on Tomcat's executor that logs running and queued counts on every submit, task
 * start and task end, labelled with the thread factory's name.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.model.NamedThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultThreadPoolExecutor extends ThreadPoolExecutor {

  private static final Logger log = LoggerFactory.getLogger(DefaultThreadPoolExecutor.class);

  NamedThreadFactory namedThreadFactory;

  public DefaultThreadPoolExecutor(int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      NamedThreadFactory threadFactory) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    this.namedThreadFactory = threadFactory;
  }

  /**
   * The log is written after submission, so the counts already include the new task.
   */
  @Override
  public void execute(Runnable command) {
    super.execute(command);
    print("submitExecute");
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    print("beforeExecute");
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    print("afterExecute");
  }

  /**
   * Running is estimated as submitted minus queued. For example, 5 submitted with 2 in the queue
   * logs running:3 queuing:2.
   */
  void print(String name) {
    int submittedCount = this.getSubmittedCount();
    int queuingCount = this.getQueue().size();
    log.info("{} [{}] thread pool running:{} queuing:{}", name, namedThreadFactory.getName(),
        submittedCount - queuingCount, queuingCount);
  }
}
