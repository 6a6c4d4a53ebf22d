// Stand-in for the Facebook SDK's app event store (served only as .aar).
package appevents

class EventStore
