// Stand-in for the service library's task runnable (published only as .aar): runs task [kind] on its host.
package dispatch

import background.ServiceHost

class TaskRunnable(val host: ServiceHost, val kind: Int) : Runnable {
    override fun run() {
        host.ran.add(kind)
    }
}
