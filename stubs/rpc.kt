// Stand-in for the RPC library's call headers (gRPC for Android, the parts not served as jars).
package rpc

class Headers(val values: Map<String, String>)
