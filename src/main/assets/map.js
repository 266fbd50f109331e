// Shared behaviour of the map pages. Each page sets `places` (name, lat, lng) and its title, then
// loads this script at the end of its body. The app serves the page the bridge `andromomap` and
// calls closeActiveInfoWindow(), hideMyLocation() and refreshCurrentLocationMarker(changed).
var activeInfoWindow = null;

function add(parent, tag, text, onClick) {
  var node = document.createElement(tag);
  if (text) node.textContent = text;
  if (onClick) node.onclick = onClick;
  parent.appendChild(node);
  return node;
}

function openInfoWindow(place) {
  closeActiveInfoWindow();
  activeInfoWindow = add(document.body, 'div');
  activeInfoWindow.className = 'info';
  add(activeInfoWindow, 'h2', place.name);
  add(activeInfoWindow, 'p', place.lat + ', ' + place.lng);
  if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
    add(activeInfoWindow, 'button', 'Navigate', function () { andromomap.navigateToLocation(place.lat, place.lng); });
  }
  add(activeInfoWindow, 'button', 'Close', closeActiveInfoWindow);
}

function closeActiveInfoWindow() {
  if (activeInfoWindow) activeInfoWindow.remove();
  activeInfoWindow = null;
}

function refreshCurrentLocationMarker(changed) {
  var line = document.getElementById('myLocation');
  if (!andromomap.isLocationAvailable()) return hideMyLocation();
  line.textContent = 'My location: ' + andromomap.getLatitude() + ', ' + andromomap.getLongitude() +
      (changed ? ' (updated)' : '');
  line.hidden = false;
}

function hideMyLocation() {
  document.getElementById('myLocation').hidden = true;
}

add(document.body, 'h1', document.title);
var list = add(document.body, 'ul');
places.forEach(function (place) {
  add(add(list, 'li'), 'button', place.name, function () { openInfoWindow(place); });
});
add(document.body, 'p').id = 'myLocation';
add(document.body, 'button', 'My location', function () { andromomap.refreshCurrentLocation(); });
refreshCurrentLocationMarker(false);
window.addEventListener('pagehide', function () { andromomap.stopLocationRequest(); });
