// The barcode library's bit grid is zxing's BitMatrix.
package bitmatrix

typealias BitGrid = com.google.zxing.common.BitMatrix
