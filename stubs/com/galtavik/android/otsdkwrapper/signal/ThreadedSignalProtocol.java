// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.signal;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns incoming signals of type In into signals of type Out on its own thread, through the
 * subclass's processSignal (null drops the signal), and hands each result to its receiver.
 */
public abstract class ThreadedSignalProtocol<Out, In> {

    public interface Receiver<T> {
        void onSignal(SignalInfo<T> signal);
    }

    private ExecutorService mExecutor;
    private Receiver<Out> mReceiver;

    protected abstract Collection<SignalInfo<Out>> processSignal(SignalInfo<In> signal);

    public void start() {
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
    }

    public void setReceiver(Receiver<Out> receiver) {
        mReceiver = receiver;
    }

    public void write(SignalInfo<In> signal) {
        mExecutor.execute(() -> {
            Collection<SignalInfo<Out>> out = processSignal(signal);
            if (out != null) {
                for (SignalInfo<Out> s : out) {
                    mReceiver.onSignal(s);
                }
            }
        });
    }
}
