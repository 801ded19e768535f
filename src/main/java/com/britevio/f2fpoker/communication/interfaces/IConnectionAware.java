package com.britevio.f2fpoker.communication.interfaces;

//This interface should be implemented by all classes that want to handle the behavior of Players
//If a device disconnects in the middle of a game
public interface IConnectionAware{
	boolean deviceDisconnected(String deviceName);
	boolean deviceReconnected(String deviceName);
}
