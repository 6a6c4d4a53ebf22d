// Stand-in for the ads SDK's request holder (Play services ads, not served as a jar).
package adrequest

class AdRequestHolder(val request: Any?)
