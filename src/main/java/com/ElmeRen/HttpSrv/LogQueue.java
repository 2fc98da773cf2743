package com.ElmeRen.HttpSrv;

/**
 * The log queue is a node based linked list used to queue log entries
 * for processing
 */
public final class LogQueue {

  // root node of the linked list
  LogEntry head = null;

  // Last node of the linked list
  LogEntry tail = null;

  // number of queued entries
  int size = 0;

  // enqueues
  public synchronized void enqueue(LogEntry entry) {
    this.size++;
    if(this.head == null) {      // no elements in queue
      this.head = entry;
      // The next link is cleared so a reused entry does not bring its old chain into the queue.
      LogEntry.setNext(this.head, null);
      this.tail = this.head;
    } else {
      LogEntry.setNext(this.tail, entry);
      LogEntry.setNext(LogEntry.getNext(this.tail), null);
      this.tail = LogEntry.getNext(this.tail);
    }
  }

  // dequeues
  public synchronized LogEntry dequeue() {
    // Emptiness is judged by size, which enqueue and dequeue keep in step with the chain.
    if(size == 0) {      // no elements in queue
      return null;
    }
    this.size--;
    LogEntry tmp = this.head;
    this.head = LogEntry.getNext(this.head);
    // Clearing tail when the queue empties makes the next enqueue start a new head.
    if(this.head == null) {
      this.tail = null;
    }
    return tmp;
  }

  public int getSize() {
    return size;
  }
}
