package com.dratetor.gen2.ui.sphere

/** A prefix trie keyed by path segment. */
internal class Tree(val children: LinkedHashMap<String, Tree> = linkedMapOf())
