/*
 * Keeps a persisted retry queue for events that a subscriber did not accept on first delivery.
 * publish hands an event straight to the listener registered under its class name. Only on an
 * error or a non-zero status does it wrap the event as an Event holding its Gson JSON and queue
 * it. A background thread retries due events once a second, and start also runs one pass over the
 * whole queue. Every change is written to AppPreference so that tryLoadEvents can restore the
 * queue after a restart.
 */
package com.ef.evc2015.eventqueue;

import android.text.TextUtils;

import com.ef.evc.classroom.preference.AppPreference;
import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class EventQueue
{
    static EventQueue instance;
    static int eventVersion = 1;

    /**
     * Keyed by the event's fully qualified class name, the same string kept in Event.type. There
     * is one listener per type, and a later subscribe for that type replaces the earlier one.
     */
    public Map<String, EventListener> subscribers = new HashMap<>();
    List<Event> events = Collections.synchronizedList(new LinkedList<Event>());
    /**
     * Loops until interrupted. Because it wakes once a second, a retry fires up to a second after
     * its pickup time.
     */
    Thread pumpThread = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            while (true)
            {
                processDueEvents();
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    });

    private EventQueue()
    {
    }

    public static EventQueue getInstance()
    {
        if (instance == null)
        {
            synchronized (EventQueue.class)
            {
                if (instance == null)
                {
                    instance = new EventQueue();
                }
            }
        }

        return instance;
    }

    /**
     * Resolves the type string with Class.forName and reads the attachment JSON into that class.
     * It returns null for an empty or unsubscribed type, an unknown class or unreadable JSON. An
     * event restored before its listener subscribes therefore comes back null, and that attempt
     * fails.
     */
    private Serializable deserializeEvent(Event event)
    {
        if (event == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(event.type))
        {
            return null;
        }

        if (!subscribers.containsKey(event.type))
        {
            return null;
        }

        Class<?> eventClass = null;

        try
        {
            eventClass = Class.forName(event.type);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            return (Serializable) new Gson().fromJson(event.attachment, eventClass);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param event to be dispatched to subscriber
     * @return the subscriber's status; a status of 1 is reported as an exception.
     */
    private int dispatchToSubscriber(Serializable event)
    {
        String eventType = event.getClass().getName();

        if (!subscribers.containsKey(eventType))
        {
            throw new RuntimeException("No listener has subscribed for " + eventType);
        }

        @SuppressWarnings("unchecked")
        int eventProcessingStatus = subscribers.get(eventType).onTriggerEvent(event);

        // Status 1 becomes an exception, so callers treat it like any thrown error; every other
        // status is returned.
        if (eventProcessingStatus == 1)
        {
            throw new RuntimeException("Trigger event failed.");
        }

        return eventProcessingStatus;
    }

    private void processEvent(Event eventInfo)
    {
        Serializable event = deserializeEvent(eventInfo);

        // The try is counted before dispatch. A returned 2 takes it back, so that attempt is not
        // counted, while any other returned status marks the event done (20). A thrown error marks
        // it failed (10), and a null event from deserializeEvent ends up here too.
        ++eventInfo.triedTimes;
        try
        {
            int eventProcessingStatus = dispatchToSubscriber(event);
            if (eventProcessingStatus != 2)
            {
                eventInfo.status = 20;
            } else
            {
                --eventInfo.triedTimes;
            }
        } catch (Exception e)
        {
            eventInfo.lastError = e.getMessage();
            eventInfo.status = 10;
        } finally
        {
            // Example: publish queues an event with triedTimes 1 and maxRetryTimes 5. Failed
            // retries raise the count to 2, 3, 4 and 5, each rescheduled 30 s ahead. At 5 the test
            // 5 < 5 is false and the event is dropped, which gives five attempts counting the one
            // in publish. Status 2 keeps the count and only reschedules.
            if (eventInfo.status != 20 && eventInfo.triedTimes < eventInfo.maxRetryTimes)
            {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, 30);
                eventInfo.nextPickupTime = cal.getTime();
            } else
            {
                events.remove(eventInfo);
            }

            saveEvents();
        }
    }

    /**
     * Retries every queued event whatever its pickup time. This method and processDueEvents share
     * the instance lock, so the startup pass and the pump thread never run at the same time.
     */
    private synchronized void processQueue()
    {
        // The snapshot is taken under the list lock so that subscribers run without holding it and
        // publish can still add events; those newer events wait for a later pass.
        List<Event> copy = new LinkedList<>();
        synchronized (events)
        {
            for (Event event : events)
            {
                copy.add(event);
            }
        }

        for (Event event : copy)
        {
            processEvent(event);

            if (event.status == 20)
            {
                synchronized (events)
                {
                    events.remove(event);
                }
                saveEvents();
            }
        }
    }

    private synchronized void processDueEvents()
    {
        List<Event> copy = new LinkedList<>();
        Date now = new Date();
        synchronized (events)
        {
            for (Event event : events)
            {
                if (event.nextPickupTime.getTime() <= now.getTime())
                {
                    copy.add(event);
                }
            }
        }

        for (Event event : copy)
        {
            processEvent(event);

            if (event.status == 20)
            {
                synchronized (events)
                {
                    events.remove(event);
                }
                saveEvents();
            }
        }
    }

    private void saveEvents()
    {
        String eventsJsonString;

        synchronized (events)
        {
            eventsJsonString = new Gson().toJson(events);
        }

        AppPreference.getInstance().setEvents(eventsJsonString);
    }

    /**
     * Parsing happens before clear, so stored text that fails to parse leaves the current queue
     * untouched; an empty stored value also leaves it as it is.
     */
    public void tryLoadEvents()
    {
        try
        {
            String eventsJsonString = AppPreference.getInstance().getEvents();
            if (!TextUtils.isEmpty(eventsJsonString))
            {
                Event[] eventArray = new Gson().fromJson(eventsJsonString, Event[].class);
                synchronized (events)
                {
                    events.clear();
                    if (eventArray != null)
                    {
                        for (Event evt : eventArray)
                        {
                            events.add(evt);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The state check keeps the thread from being started twice, which Thread.start rejects. The
     * one-off processQueue pass runs on an RxJava io thread, and the empty subscriber only
     * triggers the chain.
     */
    public void start()
    {
        if (pumpThread.getState() == Thread.State.NEW) pumpThread.start();
        Observable.just(null)
                .map(new Func1<Object, Void>()
                {
                    @Override
                    public Void call(Object o)
                    {
                        processQueue();
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>()
                {
                    @Override
                    public void call(Void v)
                    {

                    }
                });
    }

    /**
     * The event type is read from the first interface that the listener's own class declares, as
     * in an anonymous new EventListener<Foo>() { }. A class that declares no interface itself is
     * ignored without error.
     */
    public <T extends Serializable> void subscribe(EventListener<T> subscriber)
    {
        Type[] genericInterfaces = subscriber.getClass().getGenericInterfaces();
        if (genericInterfaces == null || genericInterfaces.length == 0)
        {
            return;
        }

        Type[] typeArguments = ((ParameterizedType) genericInterfaces[0]).getActualTypeArguments();
        if (typeArguments == null || typeArguments.length == 0)
        {
            return;
        }

        Class<?> cls = (Class<?>) typeArguments[0];
        String eventType = cls.getName();

        subscribers.put(eventType, subscriber);
    }

    /**
     * Delivers the event at once on the calling thread. Status 0 ends here. Any other status, or a
     * thrown error including a missing subscriber, queues the event with one try already counted
     * and the first retry 30 s away.
     */
    public void publish(Serializable event)
    {
        Event evt = new Event();
        boolean shouldBeRetried = false;

        try
        {
            int eventProcessingStatus = dispatchToSubscriber(event);
            if (eventProcessingStatus != 0)
            {
                shouldBeRetried = true;
            }
        } catch (Exception e)
        {
            evt.lastError = e.getMessage();
            shouldBeRetried = true;
        }

        if (!shouldBeRetried)
        {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);

        evt.nextPickupTime = cal.getTime();
        evt.type = event.getClass().getName();
        evt.maxRetryTimes = 5;
        evt.triedTimes = 1;
        evt.version = eventVersion;
        evt.status = 0;

        evt.attachment = new Gson().toJson(event);

        events.add(evt);

        saveEvents();
    }
}
