package com.elvalio.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This generic class represents an Object Pool using a {@link ConcurrentLinkedQueue}.
 * The pool is initially filled with objects in the {@code initializePool} method. The pool keeps at most {@code maxSize} idle objects.
 * Threads can request and return instances from the pool using the {@code getInstance} and {@code returnInstance} methods, respectively.
 * The implementation utilizes a lock-free queue to maintain thread safety.
 *
 * @param <T> refers to the type of object managed by the pool
 *
 */
public class ObjectPool<T> {
    /**
     * Refers to the maximum size of the pool
     */
    private final int maxSize;
    /**
     * Refers to the type of object managed by the pool
     */
    private final Class<T> objectType;
    /**
     * Refers to the {@link ConcurrentLinkedQueue} used to store and manage the objects in the pool
     */
    private final ConcurrentLinkedQueue<T> objects;
    private static final String INSTANCE_CREATION_EXCEPTION_MSG = "Unable to create a new instance of the object";

    /**
     * Once instantiated, the pool is initialized with the passed number of object instances.
     * If instance creation fails, {@link IllegalStateException} is thrown.
     *
     * @throws IllegalStateException If instance creation fails
     */
    public ObjectPool(Class<T> objectType, int maxSize) throws IllegalStateException {
        this.objectType = objectType;
        this.maxSize = maxSize;

        objects = new ConcurrentLinkedQueue<>();

        initializePool();
    }

    /**
     * Fills the pool with the passed number of instances during pool instantiation
     *
     * @throws IllegalStateException If instance creation fails
     */
    private void initializePool() {
        for (int i = 0; i < maxSize; i++) {
            objects.add(createNewInstance());
        }
    }

    /**
     * An internal helper method for creating new instances of the object through its no-argument constructor
     *
     * @throws IllegalStateException If instance creation fails
     */
    protected T createNewInstance() {
        try {
            return objectType.getDeclaredConstructor().newInstance();
        } catch (Exception exception) {
            throw new IllegalStateException(INSTANCE_CREATION_EXCEPTION_MSG, exception);
        }
    }

    /**
     * Returns the current size (number of objects) of the pool
     *
     * @return The size of the pool
     */
    public int getCurrentPoolSize() {
        return objects.size();
    }

    /**
     * Retrieves and returns an instance of the object from the pool, or creates a new one if the pool is empty
     *
     *  @return An instance of the object
     *  @throws IllegalStateException If a new instance is needed and its creation fails
     */
    public T getInstance() {
        T instance = objects.poll();

        return (instance != null) ? instance : createNewInstance();
    }

    /**
     * Returns an instance of the object to the pool
     *
     * @param instance The instance to be returned to the pool
     */
    public void returnInstance(T instance) {
        if (instance != null && objects.size() < maxSize) {
            objects.add(instance);
        }
    }
}
