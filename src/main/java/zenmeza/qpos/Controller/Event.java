/*
 * Callback contract that receives an integer event id and an arbitrary payload object.
 */
package zenmeza.qpos.Controller;

/**
 * 一个事件的模块类，只有一个接口方法实现
 *
 */
public interface Event {
    void setEvent(int event, Object obj);
}
