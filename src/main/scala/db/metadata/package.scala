/*
 * An empty package object that adds no shared definitions to metadata.
 */
package db

package object metadata {
}
