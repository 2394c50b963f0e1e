package com.priribex.commonmobile;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For tests, the part of the system's media session service that joins a session to its
 * controllers, which Robolectric leaves out: what the session sets or sends reaches the
 * controllers' callbacks, and their commands (transport, custom actions, media buttons) reach the
 * session's callback as the system hands them on. Controller is the framework's own
 * MediaController, in place of Robolectric's shadow that keeps its state apart from any session.
 */
@Implements(MediaSessionManager.class)
public class SessionService extends ShadowMediaSessionManager {

    @Implements(MediaController.class)
    public static class Controller {
    }

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle sessionInfo) {
        List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        Object[] metadataAndState = new Object[2];
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("registerCallback")) callbacks.add((ISessionControllerCallback) args[1]);
            else if (name.equals("unregisterCallback")) callbacks.remove(args[0]);
            else if (name.equals("getMetadata")) return metadataAndState[0];
            else if (name.equals("getPlaybackState")) return metadataAndState[1];
            else if (name.equals("sendMediaButton")) {
                session.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            } else {
                // play(package) is onPlay(package, pid, uid), sendCustomAction(package, action, extras) is onCustomAction(package, pid, uid, action, extras)
                for (Method command : MediaSession.CallbackStub.class.getMethods())
                    if (command.getName().equalsIgnoreCase("on" + name.replaceFirst("^send", "")) && command.getParameterCount() == args.length + 2) {
                        Object[] all = new Object[args.length + 2];
                        all[0] = args[0];
                        all[1] = Process.myPid();
                        all[2] = Process.myUid();
                        System.arraycopy(args, 1, all, 3, args.length - 1);
                        command.invoke(session, all);
                    }
            }
            return null;
        });
        return proxy(ISession.class, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("getController")) return controller;
            for (ISessionControllerCallback callback : callbacks)
                if (name.equals("sendEvent")) callback.onEvent((String) args[0], (Bundle) args[1]);
                else if (name.equals("setMetadata")) callback.onMetadataChanged((MediaMetadata) args[0]);
                else if (name.equals("setPlaybackState")) callback.onPlaybackStateChanged((PlaybackState) args[0]);
            if (name.equals("setMetadata")) metadataAndState[0] = args[0];
            if (name.equals("setPlaybackState")) metadataAndState[1] = args[0];
            return null;
        });
    }

    /** An interface whose calls go to handler; unhandled ones answer false, 0 or null. */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            Object result = handler.invoke(proxy, method, args == null ? new Object[0] : args);
            Class<?> kind = method.getReturnType();
            return result != null || !kind.isPrimitive() || kind == void.class ? result : kind == boolean.class ? (Object) false : kind == long.class ? (Object) 0L : (Object) 0;
        }));
    }
}
