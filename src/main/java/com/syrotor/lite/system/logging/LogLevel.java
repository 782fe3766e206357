/*
 * Three log levels; Logger turns their declaration order into Android priorities, so reordering
 * the constants changes the priority each level logs at.
 */
package com.syrotor.lite.system.logging;

/**
 * From the most detailed to the most important; they map in order onto Android's DEBUG, INFO and
 * WARN priorities.
 */
public enum LogLevel {
    Debug, Functionality, Basic
}
