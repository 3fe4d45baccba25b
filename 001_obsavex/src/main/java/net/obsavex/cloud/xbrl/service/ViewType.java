/*
 * The four kinds of view a taxonomy can be shown in.
 */
package net.obsavex.cloud.xbrl.service;

/**
 * 展示视图类型
 */
public enum ViewType {
    Presentation,

    Calculation,

    Definition,
    Elements
}
