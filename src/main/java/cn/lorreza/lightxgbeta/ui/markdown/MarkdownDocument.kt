/*
 * Lists a node's direct children in order by following firstChild and next.
 */
package cn.lorreza.lightxgbeta.ui.markdown

import org.commonmark.node.Node

internal fun Node.nodes(): List<Node> = buildList { var current = firstChild; while (current != null) { add(current); current = current.next } }
