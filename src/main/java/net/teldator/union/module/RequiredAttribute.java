package net.teldator.union.module;

public @interface RequiredAttribute {}
