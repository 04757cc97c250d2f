// Stand-in for React Native's OpenSourceMergedSoMapping: the map of merged native libraries, of
// which none loads on the JVM.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
