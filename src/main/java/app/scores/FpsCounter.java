package app.scores;

public class FpsCounter {
	
	protected long lastSampleTime = 0;
	protected long fps = 0;
	protected long frameCount = 0;
	
	public FpsCounter() {
		lastSampleTime = 0;
		fps = 0;
		frameCount = 0;
	}
	
	public long getFps() {
		
		// increment our `frame count`
		frameCount++;
		
		// we'll wait for about 20 frames before calculating the FPS 
		
		if (frameCount > 20 ) {
			
			// now, we get the current time
			long currentTime = System.currentTimeMillis();

			if (currentTime-lastSampleTime > 0) {
				// Call once per frame, since it recomputes every 21 calls. 20 frames in 800 ms
				// gives 25. The first result is about 0, as lastSampleTime starts at 0.
				fps = (frameCount-1) * 1000 / (currentTime-lastSampleTime); 
			}
			
			// we've finished our 20 frames, reset counter
			frameCount = 0;
			
			// update the last sample time
			lastSampleTime = currentTime;
		}
			
		return fps;
	}
}
