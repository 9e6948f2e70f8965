/*
 * Thread that wakes one thread blocked in waitTimer every interval milliseconds; the loop never
 * ends and prints any exception before continuing. A caller not yet waiting when notify fires
 * misses that tick.
 */
package jp.gr.study.webtime;

//タイマー制御

public class CaiTimer extends Thread{

    int interval;

    //メインのConstructor
    public CaiTimer(int interval){
        this.interval = interval;
    }

    //Thread.start()でThreadを実行し、interval msごとに通知する
    public void run(){
        while(true){
            try{
                sleep(interval);
                synchronized(this){
                    //通知
                    notify();
                }
            } catch(Exception e) {
                System.out.println("Error: "+e);
            }
        }
    }

    //waitTimer -> notifyを受けるのを待つ
    public synchronized void waitTimer() throws Exception{
        try{
            wait();
        } catch(Exception e) {
            throw e;
        }
    }
}
