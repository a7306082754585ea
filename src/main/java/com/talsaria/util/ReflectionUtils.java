/*
 * Reflection helpers that read private fields, call no-argument static methods, and reach the
 * private finisher list of android.app.QueuedWork, plus two collections that drop whatever is
 * added to them. Each lookup helper returns null instead of throwing. makeFinishersWritable
 * depends on loadQueuedWorkClass, caches the Field it finds, and clears the field's final
 * modifier.
 */
package com.talsaria.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("PrivateApi")
public final class ReflectionUtils {

    // Queue that silently drops everything added to it.
    public static final class DiscardingConcurrentQueue<E> extends ConcurrentLinkedQueue<E> {
        private DiscardingConcurrentQueue() {}

        public DiscardingConcurrentQueue(final byte unused) {
            this();
        }

        @Override
        public final boolean add(final E e) {
            // Only add and poll are overridden, so offer, which ConcurrentLinkedQueue does not
            // route through add, still stores elements.
            return true;
        }

        @Override
        public final E poll() {
            return null;
        }
    }

    // List that silently drops everything added to it.
    public static final class DiscardingLinkedList<E> extends LinkedList<E> {
        private DiscardingLinkedList() {}

        public DiscardingLinkedList(final byte unused) {
            this();
        }

        @Override
        public final boolean add(final E e) {
            // LinkedList.offer delegates to add, so it discards too, while addFirst, addLast and
            // push still store elements.
            return true;
        }

        @Override
        public final E poll() {
            return null;
        }
    }

    /**
     * getDeclaredField searches only the object's own class, so a field inherited from a
     * superclass yields null. A null owner or any other failure also yields null.
     */
    static Object getPrivateField(final Object owner, final String fieldName) {
        try {
            final Field field = owner.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(owner);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Calls a declared no-argument static method. It returns null on any failure and also when the
     * method returns void.
     */
    public static Object invokeStaticMethod(final String className, final String methodName) {
        try {
            final Method method = Class.forName(className).getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Loaded once by loadQueuedWorkClass and reused afterwards.
     */
    private static Class queuedWorkClass;

    public static void loadQueuedWorkClass() throws ClassNotFoundException {
        if (null == queuedWorkClass) {
            queuedWorkClass = Class.forName("android.app.QueuedWork");
        }
    }

    public static Field queuedWorkFinishersField;

    /**
     * The field is looked up as "sFinishers" on SDK 26 and later, and as "sPendingWorkFinishers"
     * before that. The FINAL bit is cleared through Field.accessFlags on 23 and later, through the
     * ArtField behind the Field on 21 and 22, and not at all below 21. The Field is cached at the
     * lookup step, so if a later step throws, the next call returns early without retrying.
     */
    public static void makeFinishersWritable() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        loadQueuedWorkClass();
        if (null != queuedWorkFinishersField) {
            return;
        }
        Field accessFlagsField;
        queuedWorkFinishersField = queuedWorkClass.getDeclaredField(Build.VERSION.SDK_INT >= 26 ? "sFinishers" : "sPendingWorkFinishers");
        queuedWorkFinishersField.setAccessible(true);
        if (Build.VERSION.SDK_INT >= 23) {
            (accessFlagsField = Field.class.getDeclaredField("accessFlags")).setAccessible(true);
            // Clearing FINAL turns private static final (0x1A) into private static (0x0A).
            accessFlagsField.setInt(queuedWorkFinishersField, queuedWorkFinishersField.getModifiers() & ~Modifier.FINAL);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Field artFieldField = Field.class.getDeclaredField("artField");
            artFieldField.setAccessible(true);
            Object artField = artFieldField.get(queuedWorkFinishersField);
            accessFlagsField = Class.forName("java.lang.reflect.ArtField").getDeclaredField("accessFlags");
            accessFlagsField.setAccessible(true);
            accessFlagsField.set(artField, queuedWorkFinishersField.getModifiers() & ~Modifier.FINAL);
        }
    }
}
